/*
 * Serves a pre-rendered publication with one image per spine item, described by a JSON package
 * document that EpubPublicationJsonImpl builds from this container. getPublication parses and
 * caches that document; createBook turns its spine into page items and arranges them into sheets,
 * pairing pages into left/right spreads from each item's page side, the rendition spread and the
 * reading direction. The shared bitmap loader reads images through openStream and answers size
 * queries from the sizes in the package's link info, calling back into the Book via getBook. close
 * releases the loader and clears its cache.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbeza.bookreader.container.SpreadLayoutSpec.PageSide;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionSpread;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.epub.EpubCfi;
import jp.welvimex.android.chogazo.core.epub.NonLinearSpineItemMode;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.ramen.Size;

public abstract class AbstractPreRenderedContainer extends AbstractFixedLayoutContainer
        implements EpubPublicationContainer, StreamOpener {

    /**
     * Page item that keeps its spine reference, so sizes and links can be read from the manifest
     * item's additional data.
     */
    private interface OpfPageItem extends PageItem {
        @NonNull
        SpineItemRef getSpineItemRef();
    }

    /**
     * Book that can also answer image sizes; querySize casts getBook() to this type, which the
     * createBook in this class always returns.
     */
    private abstract class PreRenderedBook extends Book {
        @NonNull
        abstract Size getImageSize(@NonNull String manifestItemPath) throws GetSizeError;
    }

    @Nullable
    private String basePath;
    @Nullable
    private String jsonFileName;
    /**
     * Set only by a successful parse; a failed parse leaves it null, so the next call tries again.
     */
    @Nullable
    private EpubPublication cachedPublication;

    /**
     * Read only while the Book is built in addSpineItems; because getBook caches the Book, a later
     * change does not reach an existing Book.
     */
    @NonNull
    NonLinearSpineItemMode nonLinearSpineItemMode = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

    @NonNull
    final AbstractBitmapLoader bitmapLoader = new AbstractBitmapLoader() {
        @NonNull
        @Override
        protected Size querySize(@NonNull String manifestItemPath) throws GetSizeError {
            // Sizes come from the package data rather than from decoding the image: a GetSizeError
            // is rethrown unchanged, and any other CgvError, e.g. from building the Book, is
            // wrapped with its code and the path.
            try {
                PreRenderedBook book = (PreRenderedBook) getBook();
                return book.getImageSize(manifestItemPath);
            } catch (GetSizeError e) {
                throw e;
            } catch (CgvError e) {
                throw new GetSizeError(e.errorCode, manifestItemPath, e);
            }
        }

        @Nullable
        @Override
        public InputStream openInputStream(@NonNull String manifestItemPath) throws IOException {
            return openStream(manifestItemPath);
        }

        @Override
        public void close() {
            // No need to do anything.
        }
    };

    public AbstractPreRenderedContainer() {
        // Sets the loader's cache size at construction, before any Book uses the loader.
        bitmapLoader.setCacheSize(20 * 1024);
    }

    @Override
    @Nullable
    public EpubPublication getPublication() {

        if (cachedPublication != null) {
            return cachedPublication;
        }

        // With both fields null, the package is read with base path "configuration" and file name
        // "configuration_pack.json".
        String basePath = this.basePath != null ? this.basePath : "configuration";
        String jsonFileName = this.jsonFileName != null ? this.jsonFileName : basePath + "_pack.json";

        try {
            cachedPublication = new EpubPublicationJsonImpl(this, basePath, jsonFileName);
        } catch (IOException e) {
            return null;
        }

        return cachedPublication;
    }

    @NonNull
    @Override
    Book createBook() throws CgvError {

        EpubPublication publication = getPublication();
        // Code 1010 is raised when no publication could be read, and 1007 when its spine is empty.
        if (publication == null) {
            throw new CgvError(1010);
        }

        // Captured by the anonymous Book, whose initializer reads it.
        final SpineItemRef[] refs = publication.getSpineItemRefs();
        if (refs.length == 0) {
            throw new CgvError(1007);
        }

        // The anonymous Book fills its page lists in an instance initializer; if every spine item
        // is non-linear and the mode is HIDDEN, the page list stays empty, the initializer throws
        // 3002 and no Book is returned.
        return new PreRenderedBook() {

            // Every spine item keyed by its location, hidden ones included, so sizes stay
            // available for all of them.
            private final HashMap<String, OpfPageItem> pageItemsById = new HashMap<>();
            // Only the items shown as pages, in spine order; getPageCount is its size.
            private final ArrayList<OpfPageItem> pageItems = new ArrayList<>();

            {
                addSpineItems(refs);
                if (pageItems.isEmpty()) {
                    throw new CgvError(3002);
                }
            }

            @Override
            public int getPageCount() {
                return pageItems.size();
            }

            @NonNull
            @Override
            public List<SheetItem> getSheetItems() {
                // Sheets are rebuilt from scratch on every call and then cut from getBeginIndex()
                // to getEndIndex(), end exclusive as subList requires.
                return buildSheetItems().subList(getBeginIndex(), getEndIndex());
            }

            @Override
            public boolean isRightToLeft() {
                // Read from the publication on every call, so sheet building follows the package's
                // direction.
                return publication.getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT;
            }

            @NonNull
            @Override
            Size getImageSize(@NonNull String manifestItemPath) throws GetSizeError {

                // Looked up by location, the same string getLocation produces and the key used
                // when filling pageItemsById.
                OpfPageItem pageItem = pageItemsById.get(manifestItemPath);
                if (pageItem == null) {
                    throw new GetSizeError(1010, manifestItemPath);
                }

                // Only items whose additional data is a FileLinkInfo with at least one page link
                // entry have a size; anything else raises GetSizeError 1010.
                Object spread = pageItem.getSpineItemRef().getManifestItem().getAdditional();
                if (!(spread instanceof OpfPackageDocumentJson.FileLinkInfo)) {
                    throw new GetSizeError(1010, manifestItemPath);
                }

                ArrayList<OpfPackageDocumentJson.PageLinkInfoItem> list = ((OpfPackageDocumentJson.FileLinkInfo) spread).getPageLinkInfoList().getItems();
                if (list.isEmpty()) {
                    throw new GetSizeError(1010, manifestItemPath);
                }

                Rectangle r = list.get(0).getSize();
                // The size is width minus left by height minus top; e.g. left 10, top 20, width
                // 610, height 820 gives 600 by 800.
                return new Size(r.width - r.left, r.height - r.top);
            }

            @NonNull
            @Override
            protected BitmapLoader getBitmapLoader() {
                // The container's shared loader, whose querySize calls back into getImageSize
                // above.
                return bitmapLoader;
            }

            private void addSpineItems(@NonNull SpineItemRef[] spineItemRefs) {
                // The index handed to createPageItem is the spine position, so CFIs count hidden
                // items too.
                for (int i = 0; i < spineItemRefs.length; i++) {
                    SpineItemRef ref = spineItemRefs[i];
                    OpfPageItem pageItem = createPageItem(ref, i);
                    // Indexed before the linear check, so even items left out of the page list can
                    // be looked up.
                    pageItemsById.put(pageItem.getLocation(), pageItem);

                    // 非リニアの項目は HIDDEN モードではページに加えない
                    if (ref.isLinear() || nonLinearSpineItemMode != NonLinearSpineItemMode.HIDDEN) {
                        pageItems.add(pageItem);
                    }
                }
            }

            @NonNull
            private ArrayList<SheetItem> buildSheetItems() {

                OpfPackageDocumentBase packageDocument = publication.getPackageDocument();
                // Without a package document the publication-wide spread counts as UNDEFINED.
                RenditionSpread renditionSpread = packageDocument != null ? packageDocument.getRenditionSpread() : RenditionSpread.UNDEFINED;
                ArrayList<SheetItem> sheetItems = new ArrayList<>();
                // The sheet index is threaded through addSpread and addCenteredItem, each
                // returning the value to use next; left and right hold the pages still waiting for
                // a spread.
                int currentSheetIndex = 0;
                OpfPageItem left = null;
                OpfPageItem right = null;

                for (OpfPageItem item : pageItems) {

                    SpineItemRef ref = item.getSpineItemRef();
                    PageSide pageSide = ref.getSpreadLayout().getPageSide();
                    RenditionSpread spread = ref.getSpreadLayout().getRenditionSpread();

                    // An item with AUTO spread is centered only when the publication-wide spread
                    // is NONE or PORTRAIT, while an item's own NONE or PORTRAIT always centers it.
                    if (spread == RenditionSpread.AUTO) {
                        if (RenditionSpread.NONE == renditionSpread || RenditionSpread.PORTRAIT == renditionSpread) {
                            pageSide = PageSide.CENTER;
                        }
                    } else if (spread == RenditionSpread.NONE || spread == RenditionSpread.PORTRAIT) {
                        pageSide = PageSide.CENTER;
                    }

                    // A side still DEFAULT after that takes the Book's default layout when
                    // getDefaultLayout gives one.
                    SheetLayout forcedLayout = getDefaultLayout();
                    if (pageSide == PageSide.DEFAULT && forcedLayout != null) {
                        switch (forcedLayout) {
                            case LEFT:
                                pageSide = PageSide.LEFT;
                                break;
                            case RIGHT:
                                pageSide = PageSide.RIGHT;
                                break;
                            case CENTER:
                                pageSide = PageSide.CENTER;
                                break;
                        }
                    }

                    // In left-to-right order a LEFT page flushes what is pending and starts a new
                    // spread, and a RIGHT page closes the spread with the pending left page;
                    // right-to-left reverses the roles, with RIGHT starting and LEFT closing a
                    // spread.
                    switch (pageSide) {
                        case LEFT:
                            if (isRightToLeft()) {
                                currentSheetIndex = addSpread(sheetItems, item, right, currentSheetIndex);
                                right = null;
                            } else {
                                currentSheetIndex = addSpread(sheetItems, left, right, currentSheetIndex);
                                left = item;
                                right = null;
                            }
                            break;
                        case RIGHT:
                            if (isRightToLeft()) {
                                currentSheetIndex = addSpread(sheetItems, left, right, currentSheetIndex);
                                left = null;
                                right = item;
                            } else {
                                currentSheetIndex = addSpread(sheetItems, left, item, currentSheetIndex);
                                left = null;
                            }
                            break;
                        // A centered page first flushes any pending pages, then gets a sheet of
                        // its own with scroll and orientation taken from its spread layout.
                        case CENTER:
                            currentSheetIndex = addSpread(sheetItems, left, right, currentSheetIndex);
                            currentSheetIndex = addCenteredItem(sheetItems, item, currentSheetIndex, toAccessScroll(ref), toAccessOrientation(ref));
                            left = null;
                            right = null;
                            break;
                        // DEFAULT pages fill the pending spread in reading order: left-to-right,
                        // pages A, B, C give left A, then right B, and C flushes A|B and becomes
                        // the next left; right-to-left, A goes right, B left, and C flushes them
                        // and becomes the next right.
                        case DEFAULT:
                            if (isRightToLeft()) {
                                if (left != null) {
                                    currentSheetIndex = addSpread(sheetItems, left, right, currentSheetIndex);
                                    left = null;
                                    right = item;
                                } else if (right == null) {
                                    right = item;
                                } else {
                                    left = item;
                                }
                            } else {
                                if (right != null) {
                                    currentSheetIndex = addSpread(sheetItems, left, right, currentSheetIndex);
                                    left = item;
                                    right = null;
                                } else if (left == null) {
                                    left = item;
                                } else {
                                    right = item;
                                }
                            }
                            break;
                    }
                }

                // Flushes whatever is still pending after the last page; its returned index is no
                // longer needed.
                addSpread(sheetItems, left, right, currentSheetIndex);
                return sheetItems;
            }

            @NonNull
            private OpfPageItem createPageItem(@NonNull SpineItemRef ref, int index) {

                ManifestItem manifestItem = ref.getManifestItem();

                return new OpfPageItem() {

                    private final Cfi cfi = new EpubCfi(index);
                    private final SpineItemRef spineItemRef = ref;
                    private ClickableMap clickableMap;

                    @NonNull
                    @Override
                    public SpineItemRef getSpineItemRef() {
                        return spineItemRef;
                    }

                    @NonNull
                    @Override
                    public String getPageId() {
                        return manifestItem.getHref();
                    }

                    @NonNull
                    @Override
                    public Cfi getCfi() {
                        return cfi;
                    }

                    // The manifest href with "/0.jpeg" appended, e.g. "p1" gives "p1/0.jpeg"; this
                    // is the path the loader and pageItemsById are keyed by, while getPageId
                    // returns the bare href.
                    @NonNull
                    @Override
                    public String getLocation() {
                        return manifestItem.getHref() + "/0.jpeg";
                    }

                    @Nullable
                    @Override
                    public ClickableMap getClickableMap() {
                        // Built on first request and kept; a null result is not kept, so the build
                        // is retried on the next call.
                        if (clickableMap == null) {
                            clickableMap = buildClickableMap();
                        }
                        return clickableMap;
                    }

                    @Nullable
                    private ClickableMap buildClickableMap() {

                        Object spread = manifestItem.getAdditional();
                        if (!(spread instanceof OpfPackageDocumentJson.FileLinkInfo)) {
                            return null;
                        }

                        // Link rectangles are scaled by bitmap width over package width, e.g. a
                        // 1200-wide bitmap for a 600-wide page gives 2.0.
                        float bitmapToPointFactor;
                        try {
                            Size pointSize = getImageSize(getLocation());
                            // When the loader reports no size, or either size lookup throws
                            // GetSizeError, no map is built and null is returned.
                            Size bitmapSize = bitmapLoader.getSize(getLocation());
                            if (bitmapSize == null) {
                                return null;
                            }
                            bitmapToPointFactor = (float) bitmapSize.width / (float) pointSize.width;
                        } catch (GetSizeError e) {
                            return null;
                        }

                        ClickableMap clickableMap = new ClickableMap();
                        // Every link of every page link entry becomes one anchor; its rectangle is
                        // scaled by the factor, with width and height taken from the stored edges
                        // as in getImageSize.
                        for (OpfPackageDocumentJson.PageLinkInfoItem info : ((OpfPackageDocumentJson.FileLinkInfo) spread).getPageLinkInfoList().getItems()) {
                            for (OpfPackageDocumentJson.ListItem item : info.getLinks()) {
                                try {
                                    URI uri = item.getUri();
                                    String uriStr = uri.toASCIIString();
                                    ClickableMap.Anchor anchor;
                                    // Absolute URIs become android Uri anchors, while relative
                                    // ones are kept as strings.
                                    if (uri.isAbsolute()) {
                                        anchor = new ClickableMap.Anchor(Uri.parse(uriStr));
                                    } else {
                                        anchor = new ClickableMap.Anchor(uriStr);
                                    }
                                    Rectangle r = item.getRect();
                                    anchor.addRect(
                                            bitmapToPointFactor * r.left,
                                            bitmapToPointFactor * r.top,
                                            bitmapToPointFactor * (r.width - r.left),
                                            bitmapToPointFactor * (r.height - r.top));
                                    clickableMap.addAnchor(anchor);
                                } catch (IllegalArgumentException ignored) {
                                    /**
                                     * 不正なリンクが設定されていた場合はIllegalArgumentExceptionが送出される。
                                     * このリンクは設定しないものとし、例外送出自体は無視して処理を完了する。
                                     */
                                }
                            }
                        }
                        return clickableMap;
                    }
                };
            }

            @NonNull
            private AccessScroll toAccessScroll(@NonNull SpineItemRef ref) {
                // The spread layout's values map by name; anything else becomes NONE.
                switch (ref.getSpreadLayout().getAccessScroll()) {
                    case BOTH:
                        return AccessScroll.BOTH;
                    case HORIZONTAL:
                        return AccessScroll.HORIZONTAL;
                    case VERTICAL:
                        return AccessScroll.VERTICAL;
                    default:
                        return AccessScroll.NONE;
                }
            }

            @NonNull
            private AccessOrientation toAccessOrientation(@NonNull SpineItemRef ref) {
                // PORTRAIT and LANDSCAPE map by name; anything else allows BOTH.
                switch (ref.getSpreadLayout().getAccessOrientation()) {
                    case PORTRAIT:
                        return AccessOrientation.PORTRAIT;
                    case LANDSCAPE:
                        return AccessOrientation.LANDSCAPE;
                    default:
                        return AccessOrientation.BOTH;
                }
            }
        };
    }

    @CallSuper
    @Override
    public void close() throws IOException {
        // Subclasses overriding close must call this so the loader is released and its cache
        // emptied.
        bitmapLoader.release();
        bitmapLoader.clearCache();
    }
}
