/*
 * Gives a publication view of one OPF package document, reached through a relative root-file path
 * and a StreamOpener. The package is parsed lazily, at most once, by ensurePackageLoaded; the
 * package-backed accessors call it first and return an empty or null result when parsing failed.
 * Item hrefs are resolved against the root-file URI and kept only when the result is a plain
 * relative path, which is what the StreamOpener receives. Navigation comes from the nav document
 * when the package declares one, otherwise from the NCX given as its table of contents.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbeza.bookreader.container.OpfPackageDocument.OpfItem;
import com.talbeza.bookreader.container.OpfPackageDocument.OpfItemRef;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class EpubPublicationImpl implements EpubPublication {

    /**
     * リソースのStream生成に使用する<code>StreamOpener</code>
     */
    protected StreamOpener streamOpener;

    /**
     * Null until ensurePackageLoaded succeeds, and stays null after a failed parse.
     */
    protected OpfPackageDocument opfPackageDocument;

    /**
     * このPublicationのルートファイルのパス
     */
    private final URI rootFileUri;

    /**
     * Set before the first parse, so a failed parse, or one that throws, is never repeated.
     */
    private boolean parseAttempted = false;

    /**
     * コンストラクタ
     *
     * @param streamOpener     リソースのStream生成に使用する<code>StreamOpener</code>
     * @param rootFilePath このPublicationのルートファイルのパス
     * @throws IOException ルートファイルのパスがinvalidな場合
     */
    EpubPublicationImpl(StreamOpener streamOpener,
                        String rootFilePath) throws IOException {
        this.streamOpener = streamOpener;
        try {
            // E.g. "OEBPS/content.opf" is accepted, while "/content.opf", a URI with a scheme, or
            // "content.opf#x" is rejected and surfaces as a FileNotFoundException whose cause is
            // the URISyntaxException.
            rootFileUri = parseRootFilePath(rootFilePath);
        } catch (URISyntaxException e) {
            final IOException ioException = new FileNotFoundException();
            ioException.initCause(e);
            throw ioException;
        }// try-catch
    }// ctor

    /* ===================== EpubPublication methods ===================== */

    @Override
    public SpineItemRef[] getSpineItemRefs() {
        // An unreadable package gives an empty array, not null.
        if (!ensurePackageLoaded()) {
            return new SpineItemRef[0];
        }// if

        final List<OpfItemRef> refs = opfPackageDocument.getSpineItemRefs();
        final SpineItemRef[] result = new SpineItemRef[refs.size()];
        int index = 0;
        for (OpfItemRef ref : refs) {
            // Each itemref is resolved to its manifest item for the path and media type; the path
            // is null when the href does not resolve to a plain relative path.
            final OpfItem item = opfPackageDocument.resolveItemRef(ref);
            final String refId = ref.getItemRefId();
            final String idRef = ref.getIdRef();
            final String href = resolvePath(item);
            final String mediaType = item.getMediaType();
            final SpreadLayoutSpec spreadLayoutSpec = ref.getLayoutSpec();
            // Positions start at 2 and step by two: the first spine entry gets 2, the second 4,
            // the tenth 20.
            final int position = (index + 1) * 2;
            final boolean isLinear = ref.isLinear();
            // The itemref's own id is passed as the idRef argument and its idref as the properties
            // argument, so getManifestItem compares manifest ids with the itemref id and
            // getManifestItems hands the idref to getFallbackIterator.
            result[index++] = new SpineItemRefImpl(refId, href, mediaType, spreadLayoutSpec,
                                                   position, idRef, isLinear);
        }// for
        return result;
    }// getSpineItemRefs

    /**
     * このPublicationのPage-Progression-Directionを返す。値が未定義の場合はnullを返す。
     */
    @Nullable
    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        // Null both when the package failed to load and when it defines no direction.
        if (!ensurePackageLoaded()) {
            return null;
        }// if
        return opfPackageDocument.getPageProgressionDirection();
    }// getPageProgressionDirection

    /**
     * Never returns null. Reads the nav document when the package declares one and falls back to
     * the NCX only when it declares none, so a nav document that is missing or fails to parse
     * yields an empty array even if an NCX exists.
     */
    @NonNull
    public EpubNavigationList[] getNavigationLists() {
        final URI navUri = getNavigationDocumentUri();
        List<? extends EpubNavigationList> navList = null;
        InputStream inStream = null;
        try {
            // toPath gives null for a null or non-relative URI, so a stream is opened only for a
            // plain relative path.
            final String navPath = toPath(navUri);
            if (navPath != null) {
                inStream = this.streamOpener.openStream(navPath);
            }// if
            if (inStream != null) {
                final NavigationDocumentParser parser = new NavigationDocumentParser();
                // Links inside the nav document are resolved relative to the nav document's own
                // URI.
                navList = parser.parse(new RelativeUriFilter(navUri), new InputSource(inStream));
            }// if
        } catch (IOException ioe) {
        } catch (SAXException e) {
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignore) {
                }// try-catch
            }// if
        }// try-finally

        if (navUri == null) {
            // EPUB 2: the table of contents is the NCX named by the spine's toc attribute.
            navList = getNcxNavigationLists();
        }// if
        if (navList == null) {
            return new EpubNavigationList[0];
        }// if
        // Copied into a new array, so callers never hold the parser's list.
        final EpubNavigationList[] result = new EpubNavigationList[navList.size()];
        navList.toArray(result);
        return result;
    }// getNavigationLists

    /**
     * The NCX as one list labelled "toc", or null when the book has none or it cannot be read.
     */
    @Nullable
    private List<EpubNavigationList> getNcxNavigationLists() {
        // The toc item is read only if the package parsed; a missing item, a bad href or a
        // non-relative result all end in null below.
        final OpfItem tocItem = ensurePackageLoaded() ? opfPackageDocument.getTocItem() : null;
        final URI ncxUri = (tocItem == null) ? null : resolveHref(tocItem);
        final String ncxPath = toPath(ncxUri);
        if (ncxPath == null) {
            return null;
        }// if
        final Ncx ncx;
        // Try-with-resources closes the stream even when parsing throws; I/O and XML errors both
        // become null.
        try (InputStream inStream = this.streamOpener.openStream(ncxPath)) {
            // ncxUri cannot be null here because ncxPath was derived from it, and
            // RelativeUriFilter rejects null.
            ncx = NcxParser.parse(new RelativeUriFilter(ncxUri), new InputSource(inStream));
        } catch (IOException | SAXException e) {
            return null;
        }// try-catch
        final List<EpubNavigationItem> items = new ArrayList<EpubNavigationItem>();
        for (Ncx.NcxNavPoint navPoint : ncx.navPoints) {
            // A navPoint with no labels gets empty text, which NavigationItemImpl accepts where
            // null would throw.
            final String text = navPoint.labels.isEmpty() ? "" : navPoint.labels.get(0).text;
            // An empty content URI becomes a null target instead of an empty link.
            final URI target = navPoint.contentUri.toString().isEmpty() ? null : navPoint.contentUri;
            // Depth is shifted down by one, so a navPoint at depth 1 becomes 0, and one at depth 0
            // or below makes the constructor throw IllegalArgumentException. Absolute targets are
            // flagged as external.
            items.add(new NavigationItemImpl(text, target, navPoint.depth - 1, null,
                                             target != null && target.isAbsolute()));
        }// for
        // The whole NCX becomes one list with no title and the single label "toc", which
        // getNavigationList("toc") finds.
        return Collections.<EpubNavigationList>singletonList(
                new EpubNavigationListImpl(null, items, Collections.singletonList("toc")));
    }// getNcxNavigationLists

    @Nullable
    @Override
    public EpubNavigationList getNavigationList(String type) {
        final EpubNavigationList[] navLists = getNavigationLists();
        if (navLists == null) {
            return null;
        }// if
        for(EpubNavigationList navList : navLists) {
            final String[] navListLabels = navList.getLabels();
            for(String navListLabel : navListLabels) {
                if(navListLabel.contentEquals(type)){
                    return navList;
                }
            }
        }
        return null;
    }

    @Override
    public List<String> getItemPaths(String category) {
        // Returns the package's meta values for the category, or a new empty list when the package
        // failed.
        if (!ensurePackageLoaded()) {
            return new ArrayList<String>();
        }// if
        return opfPackageDocument.getMetaValues(category);
    }// getItemPaths

    @Override
    public OpfPackageDocumentBase getPackageDocument() {
        // Null when the package could not be read.
        if (!ensurePackageLoaded()) {
            return null;
        }// if
        return opfPackageDocument;
    }// getPackageDocument

    /**
     * アイテムの場所を<code>URI</code>にして返す。
     *
     * @param item アイテム
     * @return 場所を<code>URI</code>にして返す。パスが不正な場合は<code>null</code>。
     */
    private URI resolveHref(OpfItem item) {
        final URI href;
        try {
            href = new URI(item.getHref());
        } catch (URISyntaxException e) {
            return null;
        }// try-catch
        // Resolution is relative to the root file: with root "OEBPS/content.opf", "text/ch1.xhtml"
        // gives "OEBPS/text/ch1.xhtml", and an absolute href comes back unchanged.
        return this.rootFileUri.resolve(href);
    }// resolveHref

    /**
     * アイテムを<code>URI</code>のパスの形式で返す。
     *
     * @param item アイテム
     * @return アイテムを<code>URI</code>のパスの形式で返す。相対パスでない場合は<code>null</code>。
     */
    private String resolvePath(OpfItem item) {
        // A fragment or query survives resolution and makes the path null, e.g. for
        // "ch1.xhtml#s1".
        return toPath(resolveHref(item));
    }// resolvePath

    /* ===================== Protected methods ===================== */

    protected InputStream openRootFileStream() throws IOException {
        // getPath gives the decoded path, so an escape such as %20 reaches the opener as a space.
        return streamOpener.openStream(this.rootFileUri.getPath());
    }// openRootFileStream

    /**
     * Parses the root file once and reports whether a package document exists; later calls return
     * the cached outcome.
     */
    protected boolean ensurePackageLoaded() {
        if (this.parseAttempted) {
            return (this.opfPackageDocument != null);
        }// if
        // Marked before parsing, so even an exception other than IOException leaves later calls
        // returning false instead of retrying.
        this.parseAttempted = true;

        try {
            final InputStream inStream = openRootFileStream();
            // A null stream from the opener leaves the document null without an exception.
            if (inStream != null) {
                this.opfPackageDocument = new OpfPackageDocument(inStream);
            }// if
        } catch (IOException ignore) {
        }// try-catch
        return (this.opfPackageDocument != null);
    }// ensurePackageLoaded

    @Nullable
    public URI getNavigationDocumentUri() {
        // Null when the package failed, declares no nav item, or the href cannot be parsed; the
        // URI may still be absolute or carry a fragment, which toPath later rejects.
        if (!ensurePackageLoaded()) {
            return null;
        }// if
        final OpfItem navItem = this.opfPackageDocument.getNavItem();
        if (navItem == null) {
            return null;
        }// if
        return resolveHref(navItem);
    }

    /**
     * Wraps each item from the package's fallback iterator for the given value, keeping the raw
     * href alongside the resolved path, which may be null; an unread package gives an empty array.
     */
    public ManifestItem[] getManifestItems(String properties) {
        if (!ensurePackageLoaded()) {
            return new ManifestItem[0];
        }// if

        final Iterator<OpfItem> iterator = this.opfPackageDocument.getFallbackIterator(properties);
        final List<ManifestItem> result = new ArrayList<ManifestItem>();
        while (iterator.hasNext()) {
            final OpfItem item = iterator.next();
            final String itemId = item.getItemId();
            final String path = resolvePath(item);
            final String href = item.getHref();
            final String mediaType = item.getMediaType();
            result.add(new ManifestItemImpl(itemId, path, href, mediaType));
        }// while
        return result.toArray(new ManifestItem[result.size()]);
    }// getManifestItems

    /**
     * Null and empty inputs both give the shared empty list; otherwise a read-only snapshot, so
     * later changes to the source do not show through.
     */
    static public <T> List<T> unmodifiableCopy(List<T> list) {
        return (list == null || list.isEmpty()) ?
               Collections.<T>emptyList() :
               Collections.unmodifiableList(new ArrayList<T>(list));
    }// unmodifiableCopy

    /* ===================== Private class ===================== */

    static class ManifestItemImpl implements ManifestItem {

        private final String itemId;
        private final String path;
        private final String href;
        private final String mediaType;
        private final Object additional;

        ManifestItemImpl(String itemId, String path, String href, String mediaType) {
            // Items built this way carry a null additional value.
            this(itemId, path, href, mediaType, null);
        }// ctor

        ManifestItemImpl(String itemId, String path, String href, String mediaType, Object additional) {
            this.itemId = itemId;
            this.path = path;
            this.href = href;
            this.mediaType = mediaType;
            this.additional = additional;
        }// ctor

        @Override
        public String getId() {
            return itemId;
        }// getId

        @Override
        public String getPath() {
            return path;
        }// getPath

        @Override
        public String getHref() {
            return href;
        }// getHref

        @Override
        public Object getAdditional() {
            return additional;
        }// getAdditional
    }// ManifestItemImpl

    /**
     * An inner class, so getManifestItems can reach the enclosing publication's package.
     */
    protected class SpineItemRefImpl implements SpineItemRef {

        private final String idRef;
        private final String path;
        private final String mediaType;
        private final SpreadLayoutSpec spreadLayoutSpec;
        private final int position;
        private final String properties;
        private final boolean linear;

        SpineItemRefImpl(String idRef, String path,
                         String mediaType, SpreadLayoutSpec spreadLayoutSpec,
                         int position, String properties, boolean linear) {
            this.idRef = idRef;
            this.path = path;
            this.mediaType = mediaType;
            this.spreadLayoutSpec = spreadLayoutSpec;
            this.position = position;
            this.properties = properties;
            this.linear = linear;
        }// ctor

        @Override
        public SpreadLayoutSpec getSpreadLayout() {
            return spreadLayoutSpec;
        }// getSpreadLayout

        public ManifestItem[] getManifestItems() {
            // Recomputed from the package on every call, using the value stored as properties.
            return EpubPublicationImpl.this.getManifestItems(properties);
        }// getManifestItems

        @Override
        public boolean isLinear() {
            return linear;
        }// isLinear

        @Override
        public ManifestItem getManifestItem() {

            // IDREFで、対応するmanifestのidを指定
            String id = idRef;

            // 生成されるmanifest itemの中から順に、idが一致するものを探す
            // 無ければ代表のmanifest itemのrelated list[0]を渡す
            ManifestItem[] manifestItems = this.getManifestItems();
            for(ManifestItem item : manifestItems) {
                if( item.getId().equals(id) ) {
                    return item;
                }
            }
            // When the array is empty, this index throws ArrayIndexOutOfBoundsException.
            return manifestItems[0];
        }
    }// SpineItemRefImpl

    public static class NavigationItemImpl implements EpubNavigationItem {

        private final String text;
        private final Uri uri;
        private final int depth;
        private final List<String> refs;
        private final boolean external;

        /**
         * Rejects null text and negative depth; refs are snapshot through unmodifiableCopy.
         */
        NavigationItemImpl(String text, URI uri, int depth, List<String> refs, boolean external) {
            if (text == null) {
                throw new NullPointerException();
            }// if
            if (depth < 0) {
                throw new IllegalArgumentException();
            }// if
            this.text = text;
            // The java.net URI is converted through its ASCII form, so non-ASCII characters reach
            // the Android Uri percent-encoded.
            this.uri = (uri == null) ? null : Uri.parse(uri.toASCIIString());
            this.depth = depth;
            this.refs = EpubPublicationImpl.unmodifiableCopy(refs);
            this.external = external;
        }// ctor

        @Override
        public String getText() {
            return text;
        }// getText

        @Override
        public Uri getUri() {
            return uri;
        }// getUri
    }// NavigationItemImpl

    public static class RichNavigationItemImpl implements RichNavigationItem  {
    }// RichNavigationItemImpl

    /**
     * Holds snapshot copies of its items and labels, made by unmodifiableCopy.
     */
    public static final class EpubNavigationListImpl implements EpubNavigationList {

        private final String title;
        private final List<? extends EpubNavigationItem> items;
        private final List<String> labels;

        EpubNavigationListImpl(String title, List<? extends EpubNavigationItem> items, List<String> labels) {
            this.title = title;
            this.items = EpubPublicationImpl.unmodifiableCopy(items);
            this.labels = EpubPublicationImpl.unmodifiableCopy(labels);
        }// ctor

        @Override
        public EpubNavigationItem[] getItems() {
            // A fresh array per call, so callers cannot alter the stored list.
            EpubNavigationItem[] result = new EpubNavigationItem[items.size()];
            return this.items.toArray(result);
        }// getItems

        @Override
        public String[] getLabels() {
            String[] result = new String[labels.size()];
            return this.labels.toArray(result);
        }// getLabels
    }// EpubNavigationListImpl

    /* ===================== Private class ===================== */

    private final static class RelativeUriFilter implements UriFilter {

        /**
         * Every reference in the parsed document is resolved against this URI.
         */
        private final URI baseUri;

        RelativeUriFilter(URI baseUri) {
            if (baseUri == null) {
                throw new NullPointerException();
            }// if
            this.baseUri = baseUri;
        }// ctor

        @Override
        public URI filter(String target) {
            final URI uri;
            try {
                // A reference that is not a valid URI makes filter return null.
                uri = new URI(target);
            } catch (URISyntaxException e) {
                return null;
            }// try-catch

            final String rawPath = uri.getRawPath();
            // A completely empty reference maps to the base document itself instead of going
            // through resolve; with base "OEBPS/nav.xhtml", "" gives "OEBPS/nav.xhtml", "#c1"
            // gives "OEBPS/nav.xhtml#c1" and "ch1.xhtml" gives "OEBPS/ch1.xhtml".
            if (rawPath != null && rawPath.length() == 0 &&
                uri.getScheme() == null &&
                uri.getRawAuthority() == null &&
                uri.getRawQuery() == null &&
                uri.getRawFragment() == null) {
                return this.baseUri;
            } else {
                return this.baseUri.resolve(uri);
            }// if
        }// filter
    }// RelativeUriFilter

    /* ===================== Private methods ===================== */

    private static URI parseRootFilePath(String target) throws URISyntaxException {
        final URI uri = new URI(target);
        // Uses the same test as toPath, so the stored root URI always yields a path for
        // openRootFileStream.
        if (isValidRelativePath(uri)) {
            return uri;
        } else {
            throw new URISyntaxException(target, "Root file path must be a relative path");
        }// if
    }// parseRootFilePath

    private static String toPath(URI target) {
        // Null for a null URI or one that is not a plain relative path; otherwise the decoded path
        // component.
        return (!isValidRelativePath(target)) ? null : target.getPath();
    }// toPath

    /**
     * @param target 判断対象
     * @return <code>URI</code> の path のみを持つ相対ＵＲＩの場合のみ <code>true</code>
     */
    private static boolean isValidRelativePath(URI target) {
        // E.g. "a/b.xhtml" passes, while "a.xhtml?x=1" and "a.xhtml#f" fail.
        return (isRelativeUriWithPath(target) &&
                target.getRawQuery() == null &&
                target.getRawFragment() == null);
    }// isValidRelativePath

    /**
     * @param target 機能判別対象。<code>null</code> 可。
     * @return 相対ＵＲＩの場合のみ <code>true</code>
     */
    private static boolean isRelativeUriWithPath(URI target) {
        // Accepts null and returns false for it; also rejects a scheme, an authority such as
        // "//host/a", a missing path, or a leading slash such as "/a.xhtml".
        return (target != null) &&
               (!target.isAbsolute()) &&
               (target.getRawAuthority() == null) &&
               (target.getRawPath() != null) &&
               (!target.getRawPath().startsWith("/"));
    }// isRelativeUriWithPath

}// EpubPublicationImpl
