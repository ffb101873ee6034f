/*
 * Opens an EPUB through an AbstractBitmapLoader and fills the Book with metadata, pages and a
 * table of contents. The constructor calls openBook, which reads META-INF/container.xml to choose
 * an OPF path. It then streams that OPF with one pull parser: metadata first, then manifest, then
 * spine, and finally the first nav document it finds. The parsed spine items are kept in fields.
 * buildSheets turns them into single pages or two-page spreads each time sheets are requested.
 * Four protected hooks at the end set which malformed inputs abort loading and which are skipped.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.NavItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.SimpleNavItem;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.chogazo.core.util.XmlUtils;
import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ePubのファイルを開いて中身のデータを提供するクラスです。
 */
public class EpubBook extends Book {

    /**
     * Value of the chosen rootfile's full-path attribute; it is both the stream opened for the OPF
     * and the base path given to every OpfItem.
     */
    private String opfPath;
    private OpfMeta opfMeta;
    /**
     * Set to the manifest item whose isCoverImage is true; if several are flagged, the last one in
     * manifest order wins.
     */
    private OpfItem navItem;
    private final HashMap<String, OpfItem> itemMap = new HashMap<>();
    /**
     * Every itemref that resolved to a manifest item, including non-linear ones hidden from
     * spineItems.
     */
    private final ArrayList<OpfSpineItem> allSpineItems = new ArrayList<>();
    /**
     * Spine items actually shown as pages; page indices in navItems and getPageCount refer to
     * positions in this list, not to allSpineItems.
     */
    private final ArrayList<OpfSpineItem> spineItems = new ArrayList<>();
    private final ArrayList<NavItem> navItems = new ArrayList<>();
    /**
     * Stays DEFAULT when the spine has no page-progression-direction, and isRightToLeft treats
     * DEFAULT as right-to-left.
     */
    private PageDirection pageDirection = PageDirection.DEFAULT;
    private final AbstractBitmapLoader bitmapLoader;
    private final NonLinearSpineItemMode nonLinearMode;

    /**
     * ePubのファイルを開きます。
     *
     * @param bitmapLoader    画像の読み込みに使用します。
     * @param nonLinearMode   spineに存在するnon-linearな要素の取り扱い方法です。
     * @param openableRootIdx container.xmlのrootfileのリストから開くOPFのインデックス値です。
     */
    public EpubBook(
            @NonNull AbstractBitmapLoader bitmapLoader,
            @NonNull NonLinearSpineItemMode nonLinearMode,
            @IntRange(from = 0) int openableRootIdx) throws CgvError {
        if (bitmapLoader == null) {
            throw new IllegalArgumentException("loader is null");
        }
        if (openableRootIdx < 0) {
            throw new IllegalArgumentException("index number is minus");
        }

        this.bitmapLoader = bitmapLoader;
        this.nonLinearMode = nonLinearMode;

        try {
            // IOException is wrapped as CgvError 1010 and CgvError passes through unchanged. The
            // IllegalArgumentException that findOpfPath throws for an out-of-range root index is
            // not caught and reaches the caller as is.
            openBook(bitmapLoader, openableRootIdx);
        } catch (IOException e) {
            CgvLog.logThrowable(e);
            throw new CgvError(1010, e);
        } catch (CgvError e) {
            throw e;
        }
    }

    @Override
    public boolean isRightToLeft() {
        // A book that declares no direction is therefore laid out right-to-left, the same as an
        // explicit rtl.
        return (pageDirection == PageDirection.RTL) ||
                (pageDirection == PageDirection.DEFAULT);
    }

    @Override
    public int getPageCount() {
        // Counts only spineItems, so in HIDDEN mode non-linear items are not pages.
        return spineItems.size();
    }

    @Override
    @NonNull
    public List<SheetItem> getSheetItems() {
        // The sheet list is rebuilt on each call. The result is a subList view over that fresh
        // list, bounded by the begin and end indices that Book supplies.
        return buildSheets()
                .subList(getBeginIndex(), getEndIndex());
    }

    @Override
    @NonNull
    protected BitmapLoader getBitmapLoader() {
        return bitmapLoader;
    }

    /**
     * ePubのファイルを開いてパースします。
     */
    private void openBook(
            @NonNull AbstractBitmapLoader loader,
            @IntRange(from = 0) int index) throws IOException, CgvError {

        //OPFのフルパスを特定する。
        {
            XmlReader reader = null;
            try {
                try {
                    //ファイルを開く
                    final InputStream in = loader.openInputStream("META-INF/container.xml");
                    if (in == null) {
                        throw new CgvError(3001);
                    }
                    reader = XmlUtils.createReader(in);

                    //parse...
                    opfPath = EpubBook.findOpfPath(reader, index);
                } catch (XmlPullParserException e) {
                    throw new CgvError(3001, e);
                }
            } finally {
                // Runs on every exit path, including the CgvError throws above.
                IoUtils.closeQuietly(reader);
            }
        }

        //OPFを解析する。
        {
            XmlReader opfReader = null;
            try {
                try {
                    //ファイルを開く
                    final InputStream in = loader.openInputStream(opfPath);
                    if (in == null) {
                        throw new CgvError(3002);
                    }
                    opfReader = XmlUtils.createReader(in);

                    // This single parser is shared. OpfMeta.parse consumes events first and
                    // parseManifest continues from wherever it stopped, so these calls must stay
                    // in this order.
                    final XmlPullParser parser = XmlUtils.createParser(opfReader);

                    //parse...
                    opfMeta = OpfMeta.parse(parser);

                    // Null metadata fields leave whatever title, author or publisher Book already
                    // holds.
                    if (opfMeta.getTitle() != null) {
                        setTitle(opfMeta.getTitle());
                    }
                    if (opfMeta.getAuthor() != null) {
                        setAuthor(opfMeta.getAuthor());
                    }
                    if (opfMeta.getPublisher() != null) {
                        setPublisher(opfMeta.getPublisher());
                    }
                    parseManifest(loader, parser);
                } catch (XmlPullParserException e) {
                    throw new CgvError(3002);
                }
            } finally {
                IoUtils.closeQuietly(opfReader);
            }
        }
    }

    private void parseManifest(
            @NonNull AbstractBitmapLoader loader,
            @NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException, CgvError {

        XmlReader navReader = null;
        try {
            //fallbackを持つitemと、その参照先のID。
            final HashMap<OpfItem, String> pairItems = new HashMap<>();

            //Manifest
            {
                // Starts at the event OpfMeta.parse left current and stops on </manifest>. That
                // leaves the parser there for the spine loop below.
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    final String tag = parser.getName();
                    if (eventType == XmlPullParser.END_TAG && "manifest".equals(tag)) {
                        break;
                    }

                    if (eventType == XmlPullParser.START_TAG) {
                        //item
                        if ("item".equals(tag)) {
                            final String id = parser.getAttributeValue(null, "id");
                            final String href = parser.getAttributeValue(null, "href");
                            // An item without id or href makes the whole book fail with 3002.
                            if (id == null || href == null) {
                                throw new CgvError(3002);
                            }

                            final OpfItem item = new OpfItem(
                                    loader,
                                    opfPath,
                                    id,
                                    href,
                                    parser.getAttributeValue(null, "media-type"),
                                    parser.getAttributeValue(null, "properties"));

                            // Off by default. When a subclass enables it, item.getPath() is
                            // treated as a local file path and any manifest entry without a file
                            // aborts loading.
                            if (shouldCheckFileExists()) {
                                File file = new File(item.getPath());
                                if (!file.isFile()) {
                                    throw new CgvError(3002);
                                }
                            }

                            //coverImage
                            if (item.isCoverImage()) {
                                navItem = item;
                            }

                            // A duplicate id replaces the earlier item in the map, so later
                            // lookups by idref or href only see the last one.
                            itemMap.put(item.getId(), item);

                            //Pair relation
                            final String pairItemId = parser.getAttributeValue(null, "fallback");
                            // An empty fallback attribute is treated like no fallback.
                            if (pairItemId != null && pairItemId.length() > 0) {
                                pairItems.put(item, pairItemId);
                            }
                        }
                    }

                    eventType = parser.next();
                }
            }

            //Spine
            {
                // Continues from </manifest>, so a spine placed before the manifest in the OPF is
                // never reached. Without a spine the loop runs to END_DOCUMENT and the empty-spine
                // check below fails.
                int eventType = parser.getEventType();
                int spineIndex = 0;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    final String tag = parser.getName();
                    if (eventType == XmlPullParser.END_TAG && "spine".equals(tag)) {
                        break;
                    }

                    if (eventType == XmlPullParser.START_TAG) {
                        switch (tag) {
                            case "spine":
                                pageDirection = PageDirection.fromValue(
                                        parser.getAttributeValue(null, "page-progression-direction"));
                                break;
                            case "itemref": {
                                final String idref = parser.getAttributeValue(null, "idref");

                                final OpfItem item = itemMap.get(idref);
                                // An idref that is missing or unknown to itemMap aborts by
                                // default. If the hook returns false, the itemref is skipped.
                                if (item == null) {
                                    if (shouldFailOnMissingItem()) {
                                        throw new CgvError(3002);
                                    } else {
                                        CgvLog.debug("Detected a unregistered item.");
                                        // Skipped itemrefs do not advance spineIndex, so the index
                                        // counts only resolved items.
                                        break;
                                    }
                                }

                                // spineIndex counts hidden non-linear items too. For example, with
                                // itemrefs linear, non-linear, linear in HIDDEN mode, the spine
                                // indices are 0, 1, 2 while the positions in spineItems are 0 and
                                // 1.
                                final OpfSpineItem spineItem = new OpfSpineItem(
                                        spineIndex,
                                        opfMeta,
                                        item,
                                        parser.getAttributeValue(null, "properties"),
                                        parser.getAttributeValue(null, "linear"));
                                allSpineItems.add(spineItem);
                                // In any mode other than HIDDEN, non-linear items are kept as
                                // ordinary pages.
                                if (NonLinearSpineItemMode.HIDDEN != nonLinearMode || spineItem.isLinear()) {
                                    spineItems.add(spineItem);
                                }

                                ++spineIndex;
                                break;
                            }
                        }
                    }

                    eventType = parser.next();
                }
            }

            //OpfItemに、fallbackの参照先を登録する。
            for (OpfItem item : pairItems.keySet()) {
                // With the default hook returning false, a fallback naming an unknown id calls
                // setParent(null).
                final OpfItem pair = itemMap.get(pairItems.get(item));
                if (pair == null && shouldFailOnBrokenFallback()) {
                    throw new CgvError(3002);
                }

                item.setParent(pair);
            }

            // Guarantees at least one page after construction. This includes the case where every
            // item was non-linear and hidden.
            if (spineItems.isEmpty()) {
                throw new CgvError(3002);
            }

            //目次（NAV）だけ読み込み
            navLabel:
            for (String id : itemMap.keySet()) {
                final OpfItem item = itemMap.get(id);
                if (item == null) {
                    continue;
                }

                if (item.isNav()) {
                    try {
                        InputStream in = loader.openInputStream(item.getPath());
                        // A null stream is turned into FileNotFoundException so that the
                        // missing-file policy below decides the outcome.
                        if (in == null) {
                            throw new FileNotFoundException();
                        }
                        navReader = XmlUtils.createReader(in);
                        parseNav(navReader, item);
                    } catch (FileNotFoundException e) {
                        // With the default of false, a missing nav file is ignored and the book
                        // simply has no table of contents.
                        if (shouldCheckFileExists()) {
                            throw new CgvError(1001, e);
                        }
                    } catch (IOException | XmlPullParserException e) {
                        // By default a malformed nav aborts with 3003. Any entries added before
                        // the error stay in navItems if a subclass chooses to continue.
                        if (shouldFailOnParseError()) {
                            throw new CgvError(3003, e);
                        }
                    }

                    break navLabel;
                }
            }
        } finally {
            IoUtils.closeQuietly(navReader);
        }
    }

    @NonNull
    private ArrayList<SheetItem> buildSheets() {
        // Each spine item is placed into one of two pending slots, rightItem and leftItem. A pair
        // is emitted through addSpread when its slot is needed again or when a fixed-side or
        // centered page forces a flush.
        final ArrayList<SheetItem> results = new ArrayList<>();
        // Threaded through every addSpread and addCenteredItem call, which return the next page
        // index to use.
        int pageIndex = 0;
        OpfSpineItem rightItem = null;
        OpfSpineItem leftItem = null;

        for (OpfSpineItem spineItem : spineItems) {
            PageSpread pageSpread = spineItem.getPageSpread();
            {
                // A rendition spread of NONE or PORTRAIT forces a centered single page and
                // overrides both the item's page-spread and the default layout.
                if (spineItem.getRenditionSpread() == RenditionSpread.NONE ||
                        spineItem.getRenditionSpread() == RenditionSpread.PORTRAIT) {
                    pageSpread = PageSpread.CENTER;
                }
            }
            //デフォルトレイアウトの反映
            final SheetLayout defaultLayout = getDefaultLayout();
            // The default layout fills in only items that declared no page-spread. A null default
            // leaves them NONE.
            if (pageSpread == PageSpread.NONE &&
                    defaultLayout != null) {
                switch (defaultLayout) {
                    case LEFT:
                        pageSpread = PageSpread.LEFT;
                        break;
                    case RIGHT:
                        pageSpread = PageSpread.RIGHT;
                        break;
                    case CENTER:
                        pageSpread = PageSpread.CENTER;
                        break;
                    default:
                }
            }

            switch (pageSpread) {
                case LEFT:
                    // In a right-to-left book, a pending rightItem is flushed first. The left page
                    // is then emitted together with whatever is still waiting in leftItem.
                    if (isRightToLeft()) {
                        if (rightItem != null) {
                            pageIndex = addSpread(results, rightItem, leftItem, pageIndex);
                            rightItem = null;
                            leftItem = null;
                        }
                        pageIndex = addSpread(results, spineItem, leftItem, pageIndex);
                        leftItem = null;
                    } else {
                        // In a left-to-right book, the pending pair is emitted and this item
                        // becomes the new first slot of the next spread.
                        pageIndex = addSpread(results, rightItem, leftItem, pageIndex);
                        rightItem = spineItem;
                        leftItem = null;
                    }
                    break;

                case CENTER:
                    // A centered page always closes the pending pair first, so it never shares a
                    // sheet with neighbours.
                    pageIndex = addSpread(results, rightItem, leftItem, pageIndex);
                    pageIndex = addCenteredItem(
                            results, spineItem, pageIndex, spineItem.getAccessScroll(), spineItem.getAccessOrientation());
                    rightItem = null;
                    leftItem = null;
                    break;

                case RIGHT:
                    // In a right-to-left book, the pending pair is emitted and this item waits in
                    // leftItem for a partner.
                    if (isRightToLeft()) {
                        pageIndex = addSpread(results, rightItem, leftItem, pageIndex);
                        rightItem = null;
                        leftItem = spineItem;
                    } else {
                        // In a left-to-right book, a full pending pair is flushed first. This item
                        // is then emitted as the second member of a spread with any waiting
                        // rightItem.
                        if (leftItem != null) {
                            pageIndex = addSpread(results, rightItem, leftItem, pageIndex);
                            rightItem = null;
                            leftItem = null;
                        }
                        pageIndex = addSpread(results, rightItem, spineItem, pageIndex);
                        rightItem = null;
                    }
                    break;

                case NONE:
                    // Right-to-left example with items A, B and C that have no spread. A goes to
                    // leftItem and B to rightItem. C flushes addSpread(B, A) and then waits in
                    // leftItem.
                    if (isRightToLeft()) {
                        if (rightItem != null) {
                            pageIndex = addSpread(results, rightItem, leftItem, pageIndex);
                            rightItem = null;
                            leftItem = spineItem;
                        } else if (leftItem == null) {
                            leftItem = spineItem;
                        } else {
                            rightItem = spineItem;
                        }
                    } else {
                        // Left-to-right example with items A, B and C that have no spread. A goes
                        // to rightItem and B to leftItem. C flushes addSpread(A, B) and then waits
                        // in rightItem.
                        if (leftItem != null) {
                            pageIndex = addSpread(results, rightItem, leftItem, pageIndex);
                            rightItem = spineItem;
                            leftItem = null;
                        } else if (rightItem == null) {
                            rightItem = spineItem;
                        } else {
                            leftItem = spineItem;
                        }
                    }
                    break;
            }
        }
        // Emits whatever is still pending at the end; the returned index is no longer needed.
        addSpread(results, rightItem, leftItem, pageIndex);
        return results;
    }

    @NonNull
    private static String findOpfPath(@NonNull XmlReader reader, @IntRange(from = 0) int idx)
            throws XmlPullParserException, IOException, CgvError {
        // Collects every rootfile in document order so that idx can choose among several
        // renditions.
        final List<String> openableRoots = new ArrayList<>();
        final XmlPullParser parser = XmlUtils.createParser(reader);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG
                    && "rootfile".equals(parser.getName())) {
                String path = parser.getAttributeValue(null, "full-path");
                // A rootfile without full-path aborts the whole search rather than being skipped.
                if (path == null) {
                    throw new CgvError(3001);
                }
                CgvLog.verbose("opf found %s", path);
                openableRoots.add(path);
            }
            eventType = parser.next();
        }
        if (openableRoots.isEmpty()) {
            throw new CgvError(3001);
        }

        // An index past the last rootfile throws IllegalArgumentException, not CgvError. For
        // example, idx 1 with a single rootfile fails here.
        if (openableRoots.size() <= idx) {
            throw new IllegalArgumentException();
        }
        final String path = openableRoots.get(idx);
        CgvLog.verbose("OPF path =%s", path);
        return path;
    }

    /**
     * 目次の取得
     */
    private void parseNav(
            @NonNull XmlReader navReader,
            @NonNull OpfItem navItem)
            throws XmlPullParserException, IOException {

        final XmlPullParser parser = XmlUtils.createParser(navReader);
        // maxTypeRank of -1 means no nav has been seen yet. tagFound is true only while inside the
        // nav whose links are currently being collected.
        int maxTypeRank = -1;
        boolean tagFound = false;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "nav".equals(parser.getName())) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("type".equals(parser.getAttributeName(i))) {
                        final int typeRank = navTypeRank(parser.getAttributeValue(i));
                        // Nothing is collected once a toc has already been taken.
                        if (maxTypeRank == 3) {
                            return;
                        } else if (maxTypeRank < typeRank) {
                            // A nav with a higher type rank discards links from a lower one. For
                            // example, a landmarks nav (rank 2) followed by a toc (rank 3) keeps
                            // only the toc links. A later page-list (rank 1) is ignored because
                            // its rank is lower.
                            navItems.clear();
                            maxTypeRank = typeRank;
                            tagFound = true;
                        }
                        break;
                    }
                }
                // An untyped nav is collected only if it is the first nav seen. It then gets rank
                // 0, so any typed nav after it replaces its links.
                if (maxTypeRank == -1) {
                    maxTypeRank = 0;
                    tagFound = true;
                }
            } else if (eventType == XmlPullParser.END_TAG && "nav".equals(parser.getName())) {
                // The closing tag of a toc ends parsing, so nothing after the toc is considered.
                if (maxTypeRank == 3) {
                    return;
                }
                tagFound = false;
            }

            if (tagFound) {
                if (eventType == XmlPullParser.START_TAG && "a".equals(parser.getName())) {
                    String href = parser.getAttributeValue(null, "href");
                    // The link is passed through StringUtils.stripQuery before it is resolved
                    // against the nav document's path.
                    href = StringUtils.stripQuery(href);
                    final OpfItem item = findItemByHref(navItem.getPath(), href);
                    if (item == null) {
                        CgvLog.debug("parseNav item not found:%s", href);
                        // Advances here because continue skips the next() call at the bottom of
                        // the loop.
                        eventType = parser.next();
                        continue;
                    }
                    // The position is looked up in spineItems, so links to hidden non-linear items
                    // are dropped.
                    final int pageIndex = findSpineIndex(item.getId());
                    if (pageIndex == -1) {
                        CgvLog.debug("parseNav pageIndex not found:%s, id:%s", href, item.getId());
                        eventType = parser.next();
                        continue;
                    }
                    // Consumes events up to the matching </a>, so the outer loop resumes after the
                    // anchor.
                    final String title = readAnchorText(parser);
                    navItems.add(new SimpleNavItem(title, pageIndex));

                    CgvLog.verbose("navPoint added. title:%s pageIndex:%d path:%s", title, pageIndex, item.getPath());
                }
            }

            eventType = parser.next();
        }
    }

    private int findSpineIndex(@Nullable String id) {
        // Returns the first position whose item id equals id, or -1; a null id never matches.
        for (int i = 0; i < spineItems.size(); ++i) {
            String itemId = spineItems.get(i).getItemId();
            if (itemId != null && itemId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Extracts anchor text such as <a href="url">anchor text</a>.
     */
    @NonNull
    private static String readAnchorText(@NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // XmlPullParser reports the same depth for a start tag and its matching end tag. That is
        // how the nested end tag is told apart from this anchor's own </a>.
        final int tagDepth = parser.getDepth();
        final StringBuilder result = new StringBuilder();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_TAG ||
                tagDepth != parser.getDepth() ||
                !"a".equals(parser.getName())) {
            // Text inside nested elements is appended too. For example, an anchor containing "Ch"
            // followed by "1" in a nested span yields "Ch1", and an anchor with no text yields an
            // empty string.
            if (parser.getEventType() == XmlPullParser.TEXT) {
                result.append(parser.getText());
            }
            eventType = parser.next();
        }
        return result.toString();
    }

    /**
     * Higher numbers win in parseNav. toc is 3, landmarks 2, page-list 1, and any other or missing
     * type 0.
     */
    private static int navTypeRank(String type) {
        if ("toc".equals(type)) {
            return 3;
        } else if ("landmarks".equals(type)) {
            return 2;
        } else if ("page-list".equals(type)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Nullable
    private OpfItem findItemByHref(@NonNull String navPath, @Nullable String href) {
        if (href == null) {
            return null;
        }
        // Resolves the href against the nav file's own path so it can be compared with the full
        // paths held by OpfItem.
        final String filePath = StringUtils.resolve(navPath, href);
        // Linear scan in HashMap order. If two items share a path, which one is returned is not
        // defined.
        for (String key : itemMap.keySet()) {
            final OpfItem item = itemMap.get(key);
            final String path = item.getPath();
            if (filePath.equals(path)) {
                CgvLog.verbose("found! %s", path);
                return item;
            }
        }
        CgvLog.debug("not found! %s", filePath);
        return null;
    }

    //region Customize points
    protected boolean shouldFailOnMissingItem() {
        // true makes an itemref naming an unknown id abort loading; a subclass can return false to
        // skip such itemrefs.
        return true;
    }

    protected boolean shouldFailOnParseError() {
        // true makes a nav document that fails to read or parse abort loading with 3003.
        return true;
    }

    protected boolean shouldCheckFileExists() {
        // false skips both the per-item file check in the manifest and the failure on a missing
        // nav file.
        return false;
    }

    protected boolean shouldFailOnBrokenFallback() {
        // false tolerates fallbacks that name unknown ids, which leaves such items with a null
        // parent.
        return false;
    }
    //endregion Customize points
}
