/*
 * Collects book-level metadata in one forward pass of an XmlPullParser: the first title, creator
 * and publisher, the rendition:spread value, the access: scroll and orientation values, and
 * whether the package declares the access: prefix. Text fields stay null when absent, and enum
 * fields keep their defaults when a value is absent or unrecognized.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * OPFのmetadataの内容です。
 */
class OpfMeta {
    /** access:プレフィックスのURIです。 */
    private static final String ACCESS_URI = "http://www.access-company.com/2012/layout#";

    private String title;
    private String author;
    private String publisher;
    private RenditionSpread renditionSpread = RenditionSpread.AUTO;
    /**
     * False unless the package element's prefix attribute contains ACCESS_URI; it also stays false
     * when there is no package element.
     */
    private boolean accessEnabled;
    private AccessScroll accessScroll = AccessScroll.NONE;
    private AccessOrientation accessOrientation = AccessOrientation.BOTH;

    private OpfMeta() {
    }

    /**
     * OPFの先頭からmetadataの終わりまで読み進めます。<br>
     * パーサはmetadataの終了タグ(metadataが無い場合はmanifestの開始タグ)で止まります。
     */
    @NonNull
    static OpfMeta parse(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        final OpfMeta meta = new OpfMeta();
        // Starts at the parser's current event, so the caller may pass a parser that was just
        // created or one already moved forward.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            final String tag = parser.getName();
            // The break comes before next(), so the stopping tag stays the current event for the
            // caller to continue from.
            if (eventType == XmlPullParser.END_TAG && "metadata".equals(tag)
                    || eventType == XmlPullParser.START_TAG && "manifest".equals(tag)) {
                break;
            }
            if (eventType == XmlPullParser.START_TAG) {
                switch (tag) {
                    case "package":
                        final String prefix = parser.getAttributeValue(null, "prefix");
                        // The URI may appear anywhere in the attribute, among other prefix
                        // mappings; a missing attribute gives false.
                        meta.accessEnabled = prefix != null && prefix.contains(ACCESS_URI);
                        break;
                    case "title":
                        // nextText reads the element's text and leaves the parser on its end tag;
                        // later title elements are still read, but firstOf drops them.
                        meta.title = firstOf(meta.title, parser.nextText());
                        break;
                    case "creator":
                        meta.author = firstOf(meta.author, parser.nextText());
                        break;
                    case "publisher":
                        meta.publisher = firstOf(meta.publisher, parser.nextText());
                        break;
                    case "meta":
                        meta.readMeta(parser.getAttributeValue(null, "property"), parser);
                        break;
                    default:
                }
            }
            eventType = parser.next();
        }
        return meta;
    }

    private void readMeta(@Nullable String property, @NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // A meta without a property is skipped without reading its text, and the main loop then
        // steps through that text as ordinary events.
        if (property == null) {
            return;
        }
        // Values such as "landscape" or "vertical" name the enum constants; unknown ones are
        // ignored.
        switch (property) {
            case "rendition:spread":
                // The current value is the fallback, so an unknown value keeps whatever an earlier
                // meta or the default set.
                renditionSpread = parseValue(RenditionSpread.class, parser.nextText(), renditionSpread);
                break;
            case "access:scroll":
                accessScroll = parseValue(AccessScroll.class, parser.nextText(), accessScroll);
                break;
            case "access:orientation":
                accessOrientation = parseValue(AccessOrientation.class, parser.nextText(), accessOrientation);
                break;
            default:
        }
    }

    @NonNull
    private static <E extends Enum<E>> E parseValue(@NonNull Class<E> type, @NonNull String text, @NonNull E current) {
        // Compares each constant name with the trimmed text, ignoring case: " Vertical " becomes
        // "Vertical" and matches AccessScroll.VERTICAL, while "auto" matches no AccessScroll
        // constant and returns current.
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(text.trim())) {
                return value;
            }
        }
        return current;
    }

    @Nullable
    private static String firstOf(@Nullable String current, @NonNull String text) {
        // Only the first value is trimmed and kept; once a field is set, it never changes.
        return current != null ? current : text.trim();
    }

    @Nullable
    String getTitle() {
        return title;
    }

    @Nullable
    String getAuthor() {
        return author;
    }

    @Nullable
    String getPublisher() {
        return publisher;
    }

    @NonNull
    RenditionSpread getRenditionSpread() {
        return renditionSpread;
    }

    /**
     * パッケージがaccess:プレフィックスを宣言しているか返します。
     */
    boolean isAccessEnabled() {
        return accessEnabled;
    }

    @NonNull
    AccessScroll getAccessScroll() {
        return accessScroll;
    }

    @NonNull
    AccessOrientation getAccessOrientation() {
        return accessOrientation;
    }
}
