/*
 * Reads an OPF package document in one SAX pass and keeps its metadata, manifest items, spine item
 * references and layout settings for later queries. The constructor chains many small handlers,
 * and each one sees every SAX event but acts only on its own element or meta property, writing
 * into this object's fields as it goes. Each itemref's SpreadLayoutSpec is computed at the moment
 * the itemref is read, so it only sees the prefixes, meta values and items that came before it in
 * the stream. Afterwards, item lookups walk fallback chains until they reach a supported media
 * type. Property tokens are expanded to full URIs through the prefix map before any comparison.
 */
package com.talbeza.bookreader.container;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OPF パッケージ文書を表すクラス。<br>
 */
public class OpfPackageDocument implements OpfPackageDocumentBase
{
    /**
     * The W3CDTF forms of the date element, longest first, read as UTC when no zone is given.
     */
    private static final List<DateFormat> DATE_FORMATS = new ArrayList<DateFormat>();
    static {
        // The order matters because DateFormat.parse(String) also accepts a match of only the
        // leading part of the text. For 2012-05-01 the time-bearing patterns fail at the missing T
        // and then yyyy-MM-dd succeeds. If yyyy were tried first, it would return the start of
        // 2012 and drop the month and day.
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyy"}) {
            DateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields instead of rolling them over. For
            // 2012-13-01 every pattern with a month fails, but the final yyyy pattern still yields
            // the start of 2012.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            DATE_FORMATS.add(format);
        }
    }

    /**
     * 文書の日付 (date 要素)
     */
    private       Date                           publicationDate;
    /**
     * プレフィックスから URI へのマッピング。(定義済みのプレフィックスも登録してある)
     */
    private final Map<String, String>            namespacePrefixes      = new HashMap<String, String>();
    /** id からアイテム(item 要素)へのマッピング */
    private final Map<String, OpfItem>           itemsById              = new HashMap<String, OpfItem>();
    /** アイテムリファレンス(itemref 要素)のリスト */
    private final List<OpfItemRef>               itemRefs               = new ArrayList<OpfItemRef>();
    /** meta 要素の値を property のローカル名をキーにしてマッピング */
    final           Map<String, List<String>>    metaValues             = new HashMap<String, List<String>>();
    /**
     * These three arrays are replaced only in the handlers' endDocument callbacks, so until that
     * event they stay empty arrays. The empty array also serves as the toArray template.
     */
    private         String[]                     titles                 = new String[0];
    private         String[]                     creators               = new String[0];
    private         String[]                     languages              = new String[0];
    /** id が ebpaj-guide の description 要素の文字列 */
    private         String                       guideDescription       = null;
    /** guide-version の meta 要素の値 */
    String                                       guideVersion           = null;
    /**
     * 旧形式の目次を表すアイテムリファレンス。(package/spine@toc)<br>
     * null である場合は OPF ファイルが toc 属性を持っていないことを表す。
     */
    private OpfItemRef tocRef = null;
    /**
     * 目次を格納するアイテムへの参照。<br>
     * null である場合は適切なアイテムが見つかっていないことを表す。<br>
     */
    private OpfItem navItem = null;
    /**
     * metadata プロパティを持つアイテムへの参照。<br>
     * null である場合は適切なアイテムが見つかっていないことを表す。<br>
     */
    private OpfItem metadataItem = null;
    /**
     * Href of the last manifest item whose properties include cover-image, because later items
     * overwrite earlier ones; null when no item has that property.
     */
    private String coverImageHref =  null;
    /**
     * 本の綴じ方向を表すフィールド。
     * nullである場合は属性値が定義されていないか、進行方向が指定されていないことを表す。
     */
    private PageProgressionDirection               pageProgressionDirection   = null;
    /**
     * ブック全体のデフォルトのデバイス向きを保持するフィールド
     */
    SpreadLayoutSpec.DeviceOrientation renditionOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    /**
     * ブック全体のデフォルトのレイアウトを保持するフィールド
     */
    SpreadLayoutSpec.RenditionLayout renditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
    /**
     * ブック全体のデフォルトのspread表示を保持するフィールド
     */
    SpreadLayoutSpec.RenditionSpread renditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
    /**
     * ブック全体のデフォルトのスクロール設定を保持するフィールド
     */
    SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.UNDEFINED;
    /**
     * ブック全体のデフォルトの回転状態を保持するフィールド
     */
    SpreadLayoutSpec.AccessOrientation accessOrientation = SpreadLayoutSpec.AccessOrientation.UNDEFINED;

    /**
     * meta 要素で指定されたデバイスの向き。
     */
    SpreadLayoutSpec.DeviceOrientation metaDeviceOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;

    /**
     * meta 要素で指定された見開き設定。
     */
    SpreadLayoutSpec.PageSpread pageSpread = SpreadLayoutSpec.PageSpread.AUTO;

    /**
     * true の場合、レイアウトが決まらないアイテムを固定レイアウトとして扱う。
     */
    boolean prepaginatedMeta = false;
    /** true の場合、全アイテムを固定レイアウトとして扱う。 */
    boolean allPrepaginated = false;

    /** viewport 指定の文字列 */
    String viewportProperty = null;

    /**
     * OPFファイルに対応するインスタンスを生成する。<br>
     * @param input OPFファイルの内容を読み込む入力ストリーム。
     * @throws IOException OPFデータの読み取りに失敗。
     */
    public OpfPackageDocument(InputStream input) throws IOException
    {
        // 定義済みプレフィックスの登録
        namespacePrefixes.put("dcterms", "http://purl.org/dc/terms/");
        // These prefixes are registered before parsing so prefixed properties expand even when the
        // package element has no prefix attribute. A declaration in the document replaces any of
        // them, except the rejected rendition form.
        namespacePrefixes.put("epubsc", "http://idpf.org/epub/vocab/sc/#");
        namespacePrefixes.put("marc", "http://id.loc.gov/vocabulary/");
        namespacePrefixes.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
        namespacePrefixes.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
        namespacePrefixes.put("rendition", "http://www.idpf.org/vocab/rendition/#");
        namespacePrefixes.put("schema", "http://schema.org/");
        namespacePrefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        namespacePrefixes.put("access", "http://www.access-company.com/2012/layout#");

        // The null check comes after the prefix registration but before the try, so a null stream
        // throws without reaching the finally that closes the input.
        if (input == null) {
            throw new NullPointerException();
        }

        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness supplies localName. The handlers match on localName alone, so
            // elements are recognised whatever namespace or prefix the document gives them.
            spf.setNamespaceAware(true);
            // 外部エンティティを解決しない
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // 未対応の場合はそのまま続行する
            } catch (SAXException e) {
                // 未対応の場合はそのまま続行する
            }
            SAXParser saxParser = spf.newSAXParser();

            // チェインされた複数のハンドラに SAX イベントをそのまま渡し、
            // 各ハンドラは必要な要素のみ処理する。
            ChainedHandler handler = new ChainedHandler();
            // Registered first and triggered by the root package element, so its prefix
            // declarations are in namespacePrefixes before any meta or item properties are
            // expanded.
            handler.addHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String name, Attributes atts)
                {
                    if (localName.equals("package")) {
                        parsePrefixDeclarations(atts.getValue("prefix"));
                    }
                }
            });
            // Collects every title in document order. The titles field is set only when
            // endDocument arrives.
            handler.addHandler(new SimpleCharactorsHandler("title") {
                private List<String> collected = new ArrayList<String>();

                public void endDocument() {
                    // toArray with a zero-length template allocates a new array sized to the list,
                    // so a book with no titles ends up with an empty array, not null.
                    titles = collected.toArray(titles);
                }

                @Override
                protected void onText(String text)
                {
                    collected.add(text);
                }
            });
            // Same pattern as titles, applied to creator elements.
            handler.addHandler(new SimpleCharactorsHandler("creator") {
                private List<String> collected = new ArrayList<String>();

                public void endDocument() {
                    creators = collected.toArray(creators);
                }

                @Override
                protected void onText(String text)
                {
                    collected.add(text);
                }
            });
            // Only the first date element counts: stopCapturing prevents later date elements from
            // opening a capture. This holds even when this one fails to parse and leaves
            // publicationDate null.
            handler.addHandler(new SimpleCharactorsHandler("date") {
                @Override
                protected void onText(String text)
                {
                    publicationDate = parseDate(text);
                    stopCapturing();
                }
            });
            handler.addHandler(new SimpleCharactorsHandler("language") {
                private List<String> collected = new ArrayList<String>();

                public void endDocument() {
                    languages = collected.toArray(languages);
                }

                @Override
                protected void onText(String text)
                {
                    collected.add(text);
                }
            });
            // id が ebpaj-guide の description 要素のみ読む
            handler.addHandler(new SimpleCharactorsHandler("description") {
                // Calling super only for the guide id opens the capture; every other description,
                // with or without an id, is skipped. If several descriptions match, the last one's
                // text remains.
                @Override
                public void startElement(String uri, String localName, String name,
                        Attributes atts) throws SAXException
                {
                    // id 属性がないものはスキップ
                    String actualProperty = atts.getValue("id");
                    if (actualProperty == null) {
                        return;
                    }
                    if (actualProperty.equals("ebpaj-guide")) {
                        super.startElement(uri, localName, name, atts);
                    }
                }

                @Override
                protected void onText(String text)
                {
                    guideDescription = text;
                }
            });
            // Book-wide defaults that resolveRenditionLayout reads later. A later meta with the
            // same property overwrites an earlier one here and in the sibling handlers.
            handler.addHandler(new MetaPropertyHandler("http://www.idpf.org/vocab/rendition/#layout") {
                @Override
                protected void onText(String text) {
                    renditionLayout = SpreadLayoutSpec.RenditionLayout.parse(text);
                }
            });
            handler.addHandler(new MetaPropertyHandler("http://www.idpf.org/vocab/rendition/#spread") {
                @Override
                protected void onText(String text) {
                    renditionSpread = SpreadLayoutSpec.RenditionSpread.parse(text);
                }
            });
            handler.addHandler(new MetaPropertyHandler("http://www.ebpaj.jp/guide-version") {
                @Override
                protected void onText(String text) {
                    guideVersion = text;
                }
            });
            // These two handlers fill the book-wide scroll and access orientation defaults read by
            // resolveAccessScroll and resolveAccessOrientation.
            handler.addHandler(new MetaPropertyHandler("http://www.access-company.com/2012/layout#scroll") {
                @Override
                protected void onText(String text) {
                    accessScroll = SpreadLayoutSpec.AccessScroll.parse(text);
                }
            });
            handler.addHandler(new MetaPropertyHandler("http://www.access-company.com/2012/layout#orientation") {
                @Override
                protected void onText(String text) {
                    accessOrientation = SpreadLayoutSpec.AccessOrientation.parse(text);
                }
            });
            handler.addHandler(new MetaPropertyHandler("http://www.idpf.org/vocab/rendition/#orientation") {
                @Override
                protected void onText(String text) {
                    renditionOrientation = SpreadLayoutSpec.DeviceOrientation.parse(text);
                }
            });
            // Handlers defined in separate classes write this instance's package-private fields.
            // They are chained like the anonymous ones and receive the same events, in this order.
            handler.addHandler(new ViewportPropertyHandler(this));
            handler.addHandler(new PrepaginatedHandler(this));
            handler.addHandler(new AllPrepaginatedHandler(this));
            handler.addHandler(new PageSpreadHandler(this));
            handler.addHandler(new MetaDeviceOrientationHandler(this));
            // Records every meta whose property resolves to either of the two accepted
            // vocabularies, keyed by local name. This includes metas also handled above, such as
            // page-spread.
            handler.addHandler(new AccessMetaPropertyHandler() {
                @Override
                protected void handleProperty(String propertyName, String text) {
                    List<String> values;
                    // Values for the same local name accumulate in document order. The two
                    // vocabularies share one list whenever their local names coincide.
                    if (metaValues.containsKey(propertyName)) {
                        values = metaValues.get(propertyName);
                    } else {
                        values = new ArrayList<String>();
                    }
                    values.add(text);
                    metaValues.put(propertyName, values);
                }
            });
            handler.addHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String name, Attributes atts)
                {
                    // Items lacking id, media-type or href are ignored, and a repeated id replaces
                    // the earlier item in itemsById.
                    if (localName.equals("item")) {
                        String id = atts.getValue("id");
                        String mediaType = atts.getValue("media-type");
                        String href = atts.getValue("href");
                        String fallback = atts.getValue("fallback");
                        if (id != null & mediaType != null & href != null) {
                            OpfItem item = new OpfItem(id, mediaType, href, fallback);
                            itemsById.put(id, item);
                            // アイテムが目次、metadata、表紙のいずれかを表すか調べる。
                            String properties = atts.getValue("properties");
                            // Because of the else, nav takes priority over metadata on the same
                            // item. cover-image is checked separately, so one item can be both nav
                            // and cover. A later qualifying item overwrites an earlier one.
                            if (hasProperty("http://idpf.org/epub/vocab/package/#nav", properties)) {
                                navItem = item;
                            } else
                            if (hasProperty("http://www.access-company.com/2012/layout#metadata", properties)) {
                                metadataItem = item;
                            }
                            if (hasProperty("http://idpf.org/epub/vocab/package/#cover-image", properties)) {
                                coverImageHref = item.href;
                            }
                        }
                    }
                }
            });
            handler.addHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String name, Attributes atts)
                {
                    if (localName.equals("itemref")) {
                        String id = atts.getValue("id");
                        String idref = atts.getValue("idref");
                        String linearAttr = atts.getValue("linear");
                        String properties = atts.getValue("properties");
                        // An absent linear attribute counts as linear, and any value other than
                        // yes, not only no, makes the itemref non-linear.
                        boolean isLinear = (linearAttr == null || linearAttr.equals("yes"));
                        // Reads the viewport meta seen so far, so a viewport meta that appears
                        // after this itemref does not affect it.
                        String viewportStr = viewportProperty;
                        // An itemref without idref is dropped entirely and never reaches itemRefs.
                        if (idref != null)
                        {
                            ViewportProperties viewport = null;
                            if (viewportStr != null)
                            {
                                viewport = ViewportProperties.parse(viewportStr);
                            }
                            // Resolved through the fallback chain against the items read so far.
                            // The result is null when no supported item is reachable, yet the
                            // itemref is still recorded with a spec built without the image check.
                            OpfItem matchingItem = resolveItem(idref);
                            SpreadLayoutSpec spreadSpec = createSpreadLayoutSpec(properties, matchingItem, viewport);
                            OpfItemRef itemRef = new OpfItemRef(id, idref, isLinear, spreadSpec);
                            itemRefs.add(itemRef);
                        }
                    }
                }
            });
            // spine 要素の toc と page-progression-direction を読む
            handler.addHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String name, Attributes atts)
                {
                    if (localName.equals("spine")) {
                        String tocAttr = atts.getValue("toc");
                        if (tocAttr != null) {
                            // Only the id is kept, and getTocItem looks it up on demand. The
                            // two-argument constructor marks the reference non-linear.
                            tocRef = new OpfItemRef(null, tocAttr);
                        }
                        String pageProgressionDirectionAttr
                                        = atts.getValue("page-progression-direction");
                        if (pageProgressionDirectionAttr != null) {
                            // An unrecognised value gives null, the same as a missing attribute.
                            pageProgressionDirection = parseDirection(pageProgressionDirectionAttr);
                        }
                    }
                }

                /** 指定された文字列から対応する PageProgressionDirection を判定する */
                private PageProgressionDirection parseDirection(String value)
                {
                    if (value.equals("ltr")) {
                        return PageProgressionDirection.LEFT_TO_RIGHT;
                    } else
                    if (value.equals("rtl")) {
                        return PageProgressionDirection.RIGHT_TO_LEFT;
                    } else {
                        // 未定義の値が指定されている場合、プロパティは未指定とみなす
                        return null;
                    }
                }
            });
            // Every registered handler receives each event through the ChainedHandler, in the
            // order the handlers were added.
            saxParser.parse(input, handler);
        } catch (ParserConfigurationException e) {
            // Only newSAXParser can throw this here, since the feature errors above are already
            // swallowed.
            throw new Error(e);
        } catch (SAXException e) {
            // 解析エラーの場合はそれまでに読み取った内容で続行する
        } finally {
            // Runs once parsing was attempted, in every outcome. An IOException from parse still
            // propagates to the caller after the close.
            input.close();
        }
    }

    /**
     * 目次アイテムへの参照を読み出す。(nav プロパティを持つもの)
     * @return {@link #navItem}
     */
    public OpfItem getNavItem()
    {
        return navItem;
    }

    /**
     * 旧形式の目次(NCX)のアイテムを読み出す。(package/spine@toc が指すもの)
     * @return the item, or null when the spine has no toc attribute or it names no item.
     */
    public OpfItem getTocItem()
    {
        // Looks the toc id up directly, without following fallbacks or checking the media type,
        // unlike resolveItem.
        return tocRef == null ? null : itemsById.get(tocRef.getIdRef());
    }

    /**
     * 本の綴じ方向を取り出す。
     * @return {@link #pageProgressionDirection}。
     */
    public PageProgressionDirection getPageProgressionDirection()
    {
        return pageProgressionDirection;
    }

    /**
     * アイテムリファレンスが参照するアイテムを取り出す。<br>
     * @param itemRef 取り出したい参照を行っているアイテムリファレンス。
     * @return 引数に対応するアイテム。
     */
    public OpfItem resolveItemRef(OpfPackageDocumentBase.OpfItemRef itemRef)
    {
        // Goes through resolveItem, so the result may be a fallback item whose id differs from the
        // idref, or null.
        return resolveItem(itemRef.getIdRef());
    }

    /**
     * ID が一致するアイテムを取り出す。<br>
     * 該当するアイテムがサポート外の場合フォールバックチェインをたどってサポート
     * されたメディアタイプをもつアイテムを返す。
     * @param itemId 取り出したいアイテムの id。
     * @return 引数に対応するアイテム。
     */
    public OpfItem resolveItem(String itemId)
    {
        // For item a of an unsupported type with fallback b of type image/png, the loop skips a
        // and returns b. A chain that loops back or names a missing id ends, and the method yields
        // null if no supported item was seen.
        FallbackChainIterator it = new FallbackChainIterator(itemId);
        OpfItem item;
        while (it.hasNext()) {
            item = it.nextItem();
            if (isSupportedMediaType(item.getMediaType())) {
                return item;
            }
        }
        // 適切なアイテムが見つからなかった
        return null;
    }

    /**
     * name に一致する meta の内容を取り出す。(拡張用メソッド)
     */
    public List<String> getMetaValues(String name)
    {
        // The key is the property's local name, without prefix. The result is null rather than an
        // empty list when no such meta was recorded; otherwise it is the stored list itself.
        return metaValues.get(name);
    }

    @Override
    public SpreadLayoutSpec.RenditionSpread getRenditionSpread()
    {
        return renditionSpread;
    }

    /**
     * property で指定された左右開き設定を返す。
     * 未指定の場合は DEFAULT を返す。
     * @param properties
     * @return 左、右、中央、未指定のいずれか。
     */
    SpreadLayoutSpec.PageSide getPageSide(String properties)
    {
        // The checks run in a fixed order, so a list containing both page-spread-right and
        // page-spread-left yields LEFT whatever the token order.
        if (hasProperty("http://idpf.org/epub/vocab/package/#page-spread-left", properties)) {
            return SpreadLayoutSpec.PageSide.LEFT;
        }
        if (hasProperty("http://idpf.org/epub/vocab/package/#page-spread-right", properties)) {
            return SpreadLayoutSpec.PageSide.RIGHT;
        }
        if (hasProperty("http://www.idpf.org/vocab/rendition/#page-spread-center", properties)) {
            return SpreadLayoutSpec.PageSide.CENTER;
        }
        return SpreadLayoutSpec.PageSide.DEFAULT;
    }

    /**
     * property で指定されたデバイスの向きを返す。
     * 未指定の場合はブック全体で指定された向き、指定されていない場合は
     * BOTH を返す
     * @param properties
     * @return デバイスの向き
     */
    SpreadLayoutSpec.DeviceOrientation getDeviceOrientation(String properties)
    {
        // Precedence: the itemref's rendition orientation-* token, then the book-wide rendition
        // orientation meta, then the separate device-orientation meta, and BOTH when all three are
        // UNDEFINED.
        SpreadLayoutSpec.DeviceOrientation orientation = SpreadLayoutSpec.DeviceOrientation.parse(getPropertyValue("http://www.idpf.org/vocab/rendition/#orientation", properties));
        if (orientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return orientation;
        }
        if (renditionOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return renditionOrientation;
        }
        if (metaDeviceOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return metaDeviceOrientation;
        }
        return SpreadLayoutSpec.DeviceOrientation.BOTH;
    }

    /**
     * Takes the itemref's rendition layout-* token first, then the book-wide rendition layout
     * meta, then orgLayout. The spread, scroll and access orientation resolvers below use the same
     * three steps.
     */
    SpreadLayoutSpec.RenditionLayout resolveRenditionLayout(String properties, SpreadLayoutSpec.RenditionLayout orgLayout)
    {
        SpreadLayoutSpec.RenditionLayout layout = SpreadLayoutSpec.RenditionLayout.parse(getPropertyValue("http://www.idpf.org/vocab/rendition/#layout", properties));
        if (layout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return layout;
        }
        if (renditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return renditionLayout;
        }
        return orgLayout;
    }

    SpreadLayoutSpec.RenditionSpread resolveRenditionSpread(String properties, SpreadLayoutSpec.RenditionSpread orgSpread)
    {
        SpreadLayoutSpec.RenditionSpread spread = SpreadLayoutSpec.RenditionSpread.parse(getPropertyValue("http://www.idpf.org/vocab/rendition/#spread", properties));
        if (spread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return spread;
        }
        if (renditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return renditionSpread;
        }
        return orgSpread;
    }

    /**
     * The itemref token here is scroll-* under the second layout vocabulary, which
     * getPropertyValue extracts after expansion.
     */
    SpreadLayoutSpec.AccessScroll resolveAccessScroll(String properties, SpreadLayoutSpec.AccessScroll orgScroll)
    {
        SpreadLayoutSpec.AccessScroll scroll = SpreadLayoutSpec.AccessScroll.parse(getPropertyValue("http://www.access-company.com/2012/layout#scroll", properties));
        if (scroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return scroll;
        }
        if (accessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return accessScroll;
        }
        return orgScroll;
    }

    /**
     * The accessOrientation field read here is the book-wide default. It is distinct from the
     * local variable of the same name in buildSpreadLayoutSpec.
     */
    SpreadLayoutSpec.AccessOrientation resolveAccessOrientation(String properties, SpreadLayoutSpec.AccessOrientation orgOrientation)
    {
        SpreadLayoutSpec.AccessOrientation orientation = SpreadLayoutSpec.AccessOrientation.parse(getPropertyValue("http://www.access-company.com/2012/layout#orientation", properties));
        if (orientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return orientation;
        }
        if (accessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return accessOrientation;
        }
        return orgOrientation;
    }

    /**
     * 本のコンテキストと itemref に付与されているプロパティを元にSpreadLayoutSpecを生成する。
     */
    private SpreadLayoutSpec createSpreadLayoutSpec(String properties, OpfItem matchingItem, ViewportProperties viewport)
    {
        // allPrepaginated fixes the defaults and skips both the viewport, image and meta checks
        // and the pageSpread mapping. Itemref tokens and non-UNDEFINED book-wide rendition metas
        // can still override these defaults in buildSpreadLayoutSpec.
        if (allPrepaginated) {
            return buildSpreadLayoutSpec(properties, viewport, SpreadLayoutSpec.RenditionLayout.PREPAGINATED, SpreadLayoutSpec.RenditionSpread.NONE, SpreadLayoutSpec.AccessScroll.BOTH, SpreadLayoutSpec.AccessOrientation.BOTH);
        } else {
            SpreadLayoutSpec.RenditionLayout layout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
            SpreadLayoutSpec.RenditionSpread spread = SpreadLayoutSpec.RenditionSpread.AUTO;
            SpreadLayoutSpec.AccessScroll scroll = SpreadLayoutSpec.AccessScroll.NONE;
            SpreadLayoutSpec.AccessOrientation orientation = SpreadLayoutSpec.AccessOrientation.BOTH;
            // First match wins: a viewport with positive width or height, then an image item, then
            // the prepaginated meta. For example, a viewport whose width and height are both 0,
            // with an XHTML item and no meta, stays REFLOWABLE.
            if (viewport != null
                    && (viewport.getWidth() > 0.0 || viewport.getHeight() > 0.0)) {
                layout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
            } else
            if (matchingItem != null && isImageMediaType(matchingItem.getMediaType())) {
                layout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
            } else
            if (prepaginatedMeta) {
                layout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
            }
            // pageSpread comes from the page-spread meta and defaults to AUTO. DOUBLE maps to
            // spread BOTH, FULL maps to NONE, and AUTO keeps the AUTO default.
            switch (pageSpread) {
            case DOUBLE:
                spread = SpreadLayoutSpec.RenditionSpread.BOTH;
                break;
            case FULL:
                spread = SpreadLayoutSpec.RenditionSpread.NONE;
                break;
            case AUTO:
            default:
            }
            return buildSpreadLayoutSpec(properties, viewport, layout, spread, scroll, orientation);
        }
    }

    private SpreadLayoutSpec buildSpreadLayoutSpec(String properties, ViewportProperties viewport, SpreadLayoutSpec.RenditionLayout defaultLayout, SpreadLayoutSpec.RenditionSpread defaultSpread, SpreadLayoutSpec.AccessScroll defaultScroll, SpreadLayoutSpec.AccessOrientation defaultOrientation)
    {
        // In each resolver, itemref properties beat the book-wide metas, which beat the defaults
        // passed in.
        SpreadLayoutSpec.PageSide pageSide = getPageSide(properties);
        SpreadLayoutSpec.DeviceOrientation orientation = getDeviceOrientation(properties);
        SpreadLayoutSpec.RenditionLayout layout = resolveRenditionLayout(properties, defaultLayout);
        SpreadLayoutSpec.RenditionSpread spread = resolveRenditionSpread(properties, defaultSpread);
        SpreadLayoutSpec.AccessScroll scroll = resolveAccessScroll(properties, defaultScroll);
        SpreadLayoutSpec.AccessOrientation accessOrientation = resolveAccessOrientation(properties, defaultOrientation);
        // The book-wide pageSpread and the raw renditionLayout field are passed alongside the
        // resolved per-item layout, so the spec carries both.
        return new SpreadLayoutSpec(pageSpread, pageSide, orientation, viewport, layout, spread, scroll, accessOrientation, renditionLayout);
    }

    /**
     * プレフィックス定義を登録してよい場合 true を返す。
     * rendition プレフィックスを http://www.idpf.org/vocab/rendition/ に
     * 定義するものは無視する。
     */
    boolean isAcceptedPrefix(String prefix, String prefixURI)
    {
        // The handlers compare against URIs ending in #. Under this mapping rendition:layout would
        // expand without the # and match nothing, so the predefined mapping is kept instead.
        if (prefix.equals("rendition") && prefixURI.equals("http://www.idpf.org/vocab/rendition/")) {
            return false;
        }
        return true;
    }

    /**
     * prefix 属性の値から接頭辞の定義を抽出してマップに登録する。
     */
    void parsePrefixDeclarations(String value)
    {
        if (value == null) {
            return;
        }
        // A pair needs a colon followed by at least one space, so the colons inside URIs do not
        // start new pairs. For "a: urn:x:a# b: urn:x:b#" both a and b are registered. Later pairs
        // override earlier and predefined ones.
        String valueF = "(\\S+): +(\\S+)";
        Pattern valuePtn = Pattern.compile(valueF);
        Matcher matcher = valuePtn.matcher(value);
        while (matcher.find()) {
            String prefix = matcher.group(1);
            String prefixUri = matcher.group(2);
            if (isAcceptedPrefix(prefix, prefixUri)) {
                namespacePrefixes.put(prefix, prefixUri);
            }
        }
    }

    /**
     * プロパティの接頭辞に対応する URI を返す。
     * 接頭辞がない場合 パッケージドキュメントのプロパティURIを返す。
     * 接頭辞が未定義の場合は null を返す。
     */
    String resolvePrefix(String property)
    {
        // Only the first colon splits, so for x:y:z the prefix is x. An undeclared prefix gives
        // null, and callers then treat the whole property as unmatched.
        int p1 = property.indexOf(':');
        if (p1 < 0) {
            // 接頭語が付与されていない場合 package のプロパティとみなす。
            return "http://idpf.org/epub/vocab/package/#";
        }
        String prefix = property.substring(0, p1);
        String propertyURI = namespacePrefixes.get(prefix);
        // 未定義のプレフィックスの処理は呼び出し側で判断させる。
        if (propertyURI == null) {
            return null;
        } else {
            return propertyURI;
        }
    }

    /**
     * プロパティを表す式からローカル名を取り出す。
     * @param property プロパティを表す式。
     * @return ローカル名。
     */
    String getLocalName(String property)
    {
        // Splits at the first colon, as resolvePrefix does, so both agree on where the prefix
        // ends; for rendition:layout the local name is layout.
        int p1 = property.indexOf(':');
        if (p1 < 0) {
            // 接頭語が付与されていない場合はそのまま返す。
            return property;
        }
        return property.substring(p1 + 1);
    }

    /**
     * プロパティ値の省略形を URI 形式に展開する。<br>
     * @param property 展開対象の省略形。
     * @return 引数に対する URI 形式のプロパティ値。
     *         定義されていないプレフィックスが含まれていた場合 null。
     */
    String expandProperty(String property)
    {
        // For nav the result is the package vocabulary URI followed by nav. For foo:bar with foo
        // undeclared the result is null.
        String propertyURI = resolvePrefix(property);
        if (propertyURI == null) {
            return null;
        }
        return propertyURI + getLocalName(property);
    }

    /**
     * 対象のプロパティがプロパティ値リストに含まれるか判定する。<br>
     * 接頭辞が未定義のものはどのプロパティとも一致しない。
     * @param targetProperty 判定対象の URI。
     * @param properties 空白区切りのプロパティ値リスト。
     * @return プロパティ値リストに targetProperty が含まれていれば true。
     */
    boolean hasProperty(String targetProperty, String properties)
    {
        if (properties != null) {
            // A leading space produces an empty first token. That token expands to the bare
            // package vocabulary URI, so it matches no target that has a local name.
            String[] values = properties.split("\\s+");
            for (String value : values) {
                String valueURI = expandProperty(value);
                if (valueURI != null && valueURI.contentEquals(targetProperty)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * プロパティ値リストから target-* の値を取り出す。<br>
     * @param targetPrefix * の前にくる文字列。
     * @return 存在する場合は targetPrefix-* の * の部分。存在しない場合は null。
     */
    String getPropertyValue(String targetPrefix, String properties)
    {
        // For rendition:orientation-landscape with the rendition orientation URI as targetPrefix,
        // the token expands to that URI plus -landscape, and landscape is returned. The first
        // matching token wins.
        String prefixStr = targetPrefix + "-";
        if (properties == null) {
            return null;
        }
        String[] values = properties.split("\\s+");
        for (String value : values) {
            // フルパスに展開
            String valueURI = expandProperty(value);
            if (valueURI != null) {
                if (valueURI.startsWith(prefixStr)) {
                    return valueURI.substring(prefixStr.length());
                }
            }
        }
        // 対応するプロパティが存在しない
        return null;
    }

    /**
     * spine に含まれるアイテムリファレンスのうち、
     * 対応するアイテムが解決できるもののリストを取得する。
     */
    public List<OpfItemRef> getSpineItemRefs()
    {
        // Builds a fresh list on each call. It keeps spine order and drops itemrefs that
        // resolveItemRef cannot map to a supported item through the fallback chain.
        List<OpfItemRef> spineItems = new ArrayList<OpfItemRef>();
        for (OpfItemRef item : itemRefs) {
            OpfItem actualItem = resolveItemRef(item);
            if (actualItem == null) {
                // 対応する実体が見つからない itemref
                continue;
            }
            spineItems.add(item);
        }
        return spineItems;
    }

    /**
     * フォールバックチェインをたどるイテレータのインスタンスを生成する。<br>
     * @param startId チェインの開始 ID。
     * @return startId に対応する item 要素から fallback 属性に指定された id 属性値をもつ
     *         item 要素をたどっていくイテレータ。
     */
    public Iterator<OpfItem> getFallbackIterator(String startId)
    {
        // The iterator yields the start item itself first and then each fallback in turn. It stops
        // at a missing id or at an id already visited.
        return new FallbackChainIterator(startId);
    }

    /**
     * 指定されたメディアタイプがサポートされるタイプか判定する。<br>
     * @param mediaType
     */
    private boolean isSupportedMediaType(String mediaType)
    {
        // Items in itemsById always have a media type, because the item handler requires one.
        // Matching is exact and case-sensitive, so image/PNG is not supported.
        return mediaType.equals("application/xhtml+xml") ||
               mediaType.equals("application/x-dtbook+xml") ||
               mediaType.equals("text/x-oeb1-document") ||
               mediaType.equals("application/pdf") ||
               isImageMediaType(mediaType);
    }

    /**
     * Besides deciding support, this also sets the prepaginated default for image items in
     * createSpreadLayoutSpec.
     */
    private boolean isImageMediaType(String mediaType)
    {
        return mediaType.equals("image/jpeg") ||
               mediaType.equals("image/png") ||
               mediaType.equals("image/gif") ||
               mediaType.equals("image/svg+xml");
    }

    /**
     * 何種類かの形式をサポートする日時文字列の解析を行う。<br>
     * @param dateString 入力文字列
     * @return 日時文字列が解析できた場合は対応した日時を示す <code>Date</code> オブジェクト。
     *         それ以外の場合は null。
     */
    private Date parseDate(String dateString)
    {
        // SimpleDateFormat instances keep mutable state, so the shared static list is used under
        // one lock. Documents parsed on several threads take turns here.
        synchronized (DATE_FORMATS) {
            for (DateFormat fmt : DATE_FORMATS) {
                try {
                    // Returns at the first pattern that parses a leading part of the text and
                    // ignores whatever follows. For example, 2012-05-01xyz parses with yyyy-MM-dd.
                    return fmt.parse(dateString);
                } catch (ParseException e) {
                    // 次の形式を試す
                }
            }
        }
        return null;
    }

    /**
     * 入れ子のハンドラを持つハンドラ。<br>
     * 受け取ったイベントをそのまま入れ子のハンドラに転送する。
     */
    private static class ChainedHandler extends DefaultHandler
    {
        /**
         * For each event, handlers are called in insertion order, and an exception from one stops
         * delivery to the rest and ends the parse. Only the five callbacks below are forwarded.
         */
        List<DefaultHandler> handlers = new ArrayList<DefaultHandler>();

        public void characters(char[] ch, int start, int length) throws SAXException
        {
            for (DefaultHandler handler : handlers) {
                handler.characters(ch, start, length);
            }
        }

        public void endDocument() throws SAXException
        {
            for (DefaultHandler handler : handlers) {
                handler.endDocument();
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            for (DefaultHandler handler : handlers) {
                handler.endElement(uri, localName, qName);
            }
        }

        public void startDocument() throws SAXException
        {
            for (DefaultHandler handler : handlers) {
                handler.startDocument();
            }
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
        {
            for (DefaultHandler handler : handlers) {
                handler.startElement(uri, localName, qName, atts);
            }
        }

        /**
         * 入れ子のハンドラを追加する。<br>
         * @param handler 追加するハンドラ。
         */
        private void addHandler(DefaultHandler handler)
        {
            handlers.add(handler);
        }
    }


    /**
     * elementName にマッチする localName の要素の文字列データをためて
     * endElement でそれを onText() に渡す。ただし stopCapturing() が呼ばれた後は
     * 新たな取得を開始しない。
     */
    private static abstract class SimpleCharactorsHandler extends DefaultHandler
    {
        /**
         * Non-null exactly while a capture is open; it serves as the capture flag for characters
         * and endElement.
         */
        private StringBuffer textBuffer;
        private final String elementName;
        private boolean capturing;

        private SimpleCharactorsHandler(String elementName)
        {
            this.elementName = elementName;
            this.capturing = true;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes atts)
                throws SAXException
        {
            if (capturing) {
                // The null check stops a nested element of the same name from resetting an open
                // capture. The inner end then delivers the combined text and closes the capture
                // early.
                if (localName.equals(elementName)) {
                    if (textBuffer == null) {
                        textBuffer = new StringBuffer();
                    }
                }
            }
        }

        public void characters(char[] ch, int start, int length)
        {
            // While a capture is open, text from child elements is appended as well.
            if (textBuffer != null) {
                textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            if (localName.equals(elementName)) {
                if (textBuffer != null) {
                    // 前後の整形上の白文字を排除する
                    onText(textBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", ""));
                    textBuffer = null;
                }
            }
        }

        /**
         * 対象要素の endElement() のタイミングで呼び出される。
         * @param text 前後の白文字を除いた要素のテキスト。
         */
        protected abstract void onText(String text);

        /**
         * この後のハンドラのイベントでテキストの取得が行われないように
         * する。
         */
        protected void stopCapturing() {
            // Does not close a capture that is already open; it only stops startElement from
            // opening new ones.
            capturing = false;
        }
    }

    /**
     * As an inner class, it resolves prefixes with this document's map. It captures meta elements
     * from either of two vocabularies and passes the local name and the text to handleProperty.
     */
    abstract class AccessMetaPropertyHandler extends SimpleCharactorsHandler
    {
        /** 処理中の meta 要素の property のローカル名 */
        String  propertyName     = null;

        AccessMetaPropertyHandler()
        {
            super("meta");
        }

        @Override
        public void startElement(
                String uri, String localName, String name, Attributes atts)
                    throws SAXException
        {
            // property 属性がない、または接頭辞が未定義の場合は無視する
            String actualProperty = atts.getValue("property");
            if (actualProperty == null) {
                return;
            }
            // propertyName is stored before the namespace checks. It is consumed only when a
            // capture for this element was opened, since onText runs only then.
            propertyName = getLocalName(actualProperty);
            String propertyUri = resolvePrefix(actualProperty);
            if (propertyUri == null) {
                return;
            }
            if (propertyUri.contentEquals("http://www.access-company.com/2012/layout#"))
            {
                super.startElement(uri, localName, name, atts);
            }
            else if (propertyUri.contentEquals("http://www.access-company.com/2014/media#"))
            {
                super.startElement(uri, localName, name, atts);
            }
        }

        @Override
        protected void onText(String text) {
            if (propertyName == null) {
                return;
            }
            handleProperty(propertyName, text);
            // Cleared after each delivery so the name cannot carry over to another element's text.
            propertyName = null;
        }

        protected abstract void handleProperty(String propertyName, String text);
    }

    /**
     * Because this is an inner class, subclasses in other files are created with
     * document.super(...). Matching is on the fully expanded property, so any declared prefix that
     * maps to the right vocabulary matches.
     */
    abstract class MetaPropertyHandler extends SimpleCharactorsHandler
    {
        private final String expectedProperty;

        MetaPropertyHandler(String expectedProperty)
        {
            super("meta");
            this.expectedProperty = expectedProperty;
        }

        @Override
        public void startElement(
                String uri, String localName, String name, Attributes atts)
                    throws SAXException
        {
            // property 属性がない、または接頭辞が未定義の場合は無視する
            String actualProperty = atts.getValue("property");
            if (actualProperty == null) {
                return;
            }
            // An undeclared prefix makes expandProperty return null, and the meta is ignored.
            String expandedProperty = expandProperty(actualProperty);
            if (expandedProperty == null) {
                return;
            }
            // 期待するプロパティの場合のみ取得する
            if (expandedProperty.contentEquals(expectedProperty)) {
                super.startElement(uri, localName, name, atts);
            }
        }
    }

    /**
     * fallback 属性をたどってフォールバックチェインを走査する
     * イテレータ。<br>
     */
    private class FallbackChainIterator implements Iterator
    {
        /** 走査済みのアイテム ID をもつ Set */
        private final Set<String> visitedIds = new HashSet<String>();
        private boolean nextVisited;
        /** 現在参照中のアイテム。連鎖走査の終端で null になる */
        private OpfItem currentItem;

        /**
         * Because Iterator is used raw, next returns Object; nextItem is the typed form used
         * internally.
         */
        @Override
        public Object next() {
            return nextItem();
        }

        /**
         * 入力されたアイテムを新たにチェインの開始とする。
         * @param startId チェインの開始となるアイテムの ID。<br>
         */
        private FallbackChainIterator(String startId)
        {
            // フォールバック連鎖の 1 要素目として追加
            visitedIds.add(startId);
            nextVisited = false;
            // 存在しない id を指定された場合でもイテレータのインスタンスは生成する
            currentItem = itemsById.get(startId);
        }

        @Override
        public boolean hasNext() {
            // Also false from the start when startId names no item.
            return currentItem != null;
        }

        /**
         * チェインの次の要素を取り出す。
         */
        public OpfItem nextItem()
        {
            if (currentItem == null) {
                return null;
            }
            OpfItem outputValue = currentItem;
            // Example: a falls back to b and b falls back to a. Starting at a, visited holds a.
            // The first call returns a and moves to b, adding b; the second returns b, finds a
            // already visited and ends. A cycle is therefore walked only once.
            String nextId = currentItem.fallbackId;

            // 循環参照を排除。
            nextVisited = visitedIds.contains(nextId);
            if (nextId == null || nextVisited) {
                // 終端
                currentItem = null;
            } else {
                // A fallback id that names no item leaves currentItem null, so the chain ends
                // after this item.
                currentItem = itemsById.get(nextId);
                // 次のチェックのため、ここで追加して連鎖済のアイテムとする
                visitedIds.add(nextId);
            }
            // 取り出したアイテム
            return outputValue;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * パッケージドキュメントの「アイテム」を表すクラス。<br>
     */
    public static class OpfItem implements OpfPackageDocumentBase.OpfItem
    {
        /** アイテムの ID */
        private final String itemId;
        /** アイテムのコンテンツファイルが持つメディアタイプ */
        private final String mediaType;
        /** アイテムのコンテンツファイルを指す URI */
        private final String href;
        /** フォールバックアイテムの ID */
        private final String fallbackId;

        /**
         * アイテムのインスタンスを生成する。
         */
        public OpfItem(String itemId, String mediaType, String href, String fallbackId)
        {
            this.itemId = itemId;
            this.mediaType = mediaType;
            this.href = href;
            // fallbackId may be null; FallbackChainIterator reads it directly instead of through a
            // getter.
            this.fallbackId = fallbackId;
        }

        /**
         * @return {@link #itemId}
         */
        public String getItemId()
        {
            return this.itemId;
        }

        /**
         * @return {@link #mediaType}
         */
        public String getMediaType()
        {
            return mediaType;
        }

        /**
         * @return {@link #href}
         */
        public String getHref()
        {
            return href;
        }
    }

    /**
     * アイテムリファレンス(itemref 要素)を表すクラス。<br>
     * equals() メソッド、hashCode() は実装していない。<br>
     */
    public static class OpfItemRef implements OpfPackageDocumentBase.OpfItemRef
    {
        /**
         * itemref 要素の id 属性値。
         */
        private final String         itemRefId;
        /** 参照アイテムの ID */
        private final String         idRef;
        /** 線形読み込みの属性値 */
        private final boolean        linear;
        /** スプレッドレイアウト設定 */
        private final SpreadLayoutSpec layoutSpec;

        /**
         * itemref データオブジェクトを構築する。<br>
         * linear は false として扱う。<br>
         * @param itemRefId 参照設定を行う itemref 要素の id 属性値。
         *                  設定されていない場合 null。
         * @param idRef 参照するアイテムを指定する(id 属性値)。
         */
        public OpfItemRef(String itemRefId, String idRef)
        {
            this(itemRefId, idRef, false);
        }

        /**
         * デフォルトのレイアウト設定で itemref データオブジェクトを構築する。<br>
         */
        public OpfItemRef(String itemRefId, String idRef, boolean linear)
        {
            this(itemRefId, idRef, linear, SpreadLayoutSpec.DEFAULT);
        }

        /**
         * The parser uses this form for spine itemrefs, passing the spec computed when the itemref
         * was read; the shorter constructors fall back to SpreadLayoutSpec.DEFAULT.
         */
        public OpfItemRef(String itemRefId, String idRef, boolean linear, SpreadLayoutSpec layoutSpec)
        {
            this.itemRefId = itemRefId;
            this.idRef = idRef;
            this.linear = linear;
            this.layoutSpec = layoutSpec;
        }

        public String getItemRefId()
        {
            return itemRefId;
        }

        @Override
        public String getIdRef()
        {
            return idRef;
        }

        public boolean isLinear() {
            return linear;
        }

        public SpreadLayoutSpec getLayoutSpec() {
            return layoutSpec;
        }
    }
}
