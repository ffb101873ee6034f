/*
 * Wraps one package manifest entry and works out, on demand, which image a page shows and which
 * areas of it are clickable, by pull-parsing the entry's own XHTML or SVG file. Both results are
 * computed on first request and cached in the key and clickableMap fields. When an entry yields
 * nothing, the search moves to the entry set with setParent, so the parent chain must be wired
 * before getKey or getClickableMap is called. A null result is not remembered as final and is
 * searched for again on the next call.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.chogazo.core.util.XmlUtils;
import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class OpfItem {

    /**
     * Source of the input streams that openReader parses.
     */
    private final AbstractBitmapLoader bitmapLoader;

    /**
     * Fallback entry searched when this one yields no image or clickable map; the recursion stops
     * only at an entry whose parent is null.
     */
    private OpfItem parent;

    private final String path;
    private final String id;
    private final String href;
    private final String mediaType;
    /**
     * Space-separated tokens from the properties attribute, e.g. "nav cover-image" becomes two
     * entries; null when the attribute is absent.
     */
    private final String[] properties;
    /**
     * Cached image path from resolveKey; stays null after a failed or empty search, so the search
     * runs again on the next call.
     */
    private String key;
    private ClickableMap clickableMap;

    OpfItem(
            @NonNull AbstractBitmapLoader bitmapLoader,
            @NonNull String origin,
            @NonNull String id,
            @NonNull String href,
            @Nullable String mediaType,
            @Nullable String properties) {
        this.bitmapLoader = bitmapLoader;
        // The stored path is computed by StringUtils.resolve from the origin and href; it is the
        // path every later open and relative resolution uses.
        this.path = StringUtils.resolve(origin, href);
        this.id = id;
        this.href = href;
        this.mediaType = mediaType;
        this.properties = properties != null ? properties.split(" ") : null;
    }

    @NonNull
    String getFilePath() {
        return getPath();
    }

    @Nullable
    String getKey() throws IOException {
        if (key == null) {
            try {
                key = resolveKey(this);
                CgvLog.verbose("key=%s", key);
            } catch (XmlPullParserException | CgvError e) {
                CgvLog.logThrowable(e);
            }
        }
        return key;
    }

    @Nullable
    ClickableMap getClickableMap() {
        if (clickableMap == null) {
            clickableMap = resolveClickableMap(this);
        }
        return clickableMap;
    }

    @NonNull
    String getPath() {
        return path;
    }

    @NonNull
    String getId() {
        return id;
    }

    boolean isXhtml() {
        return mediaType != null && mediaType.equals("application/xhtml+xml");
    }

    boolean isImage() {
        // SVG is excluded so that "image/png" counts as an image but "image/svg+xml" is handled by
        // isSvg instead.
        return mediaType != null && mediaType.startsWith("image/") && !mediaType.contains("svg");
    }

    boolean isSvg() {
        return mediaType != null && mediaType.equals("image/svg+xml");
    }

    boolean isNav() {
        if (properties != null) {
            for (String property : properties) {
                if ("nav".equals(property)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isCoverImage() {
        if (properties != null) {
            for (String property : properties) {
                if ("cover-image".equals(property)) {
                    return true;
                }
            }
        }
        return false;
    }

    OpfItem getParent() {
        return parent;
    }

    void setParent(OpfItem parent) {
        this.parent = parent;
    }

    private XmlReader openReader(@NonNull String path) throws IOException, CgvError {
        // A null stream from the loader becomes a CgvError, which the callers log or pass on.
        InputStream is = bitmapLoader.openInputStream(path);
        if (is == null) {
            throw new CgvError(3002);
        }
        return XmlUtils.createReader(is);
    }

    // Walks up the parent chain until an image path can be determined.
    private String resolveKey(OpfItem current) throws XmlPullParserException, IOException, CgvError {
        // Reached when the top of the chain gives no result, so the overall key is null.
        if (current == null) {
            return null;
        }
        if (current.isXhtml()) {
            // Inside XHTML an SVG image is tried before a plain img element; each attempt opens
            // and parses the file again.
            String retValue = findSvgImageHref(current);
            if (retValue != null) {
                return retValue;
            }
            retValue = findImgSrc(current);
            if (retValue != null) {
                return retValue;
            }
        } else if (current.isSvg()) {
            String retValue = findSvgImageHref(current);
            if (retValue != null) {
                return retValue;
            }
        } else if (current.isImage()) {
            // A raster entry is its own image, so its path is returned without opening it.
            return current.getPath();
        }
        // XHTML or SVG with no image reference, and any other media type, defer to the parent.
        return resolveKey(current.getParent());
    }

    private ClickableMap resolveClickableMap(OpfItem current) {
        if (current == null) {
            return null;
        } else if (current.isXhtml() || current.isSvg()) {
            return parseClickableMap(current);
        } else {
            return resolveClickableMap(current.getParent());
        }
    }

    /**
     * Finds the first image element inside an svg element whose xlink href is non-empty and
     * resolves it against this entry's path; returns null if there is none.
     */
    private String findSvgImageHref(@NonNull OpfItem current) throws XmlPullParserException, IOException, CgvError {
        String result = null;
        XmlReader reader = null;
        try {
            reader = openReader(current.getPath());
            XmlPullParser parser = XmlUtils.createParser(reader);
            boolean inSvg = false;
            // inSvg is set by an svg start tag and cleared by an svg end tag, so image elements
            // outside any svg are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (inSvg && parser.getName().equalsIgnoreCase("image")) {
                        String href = parser.getAttributeValue("http://www.w3.org/1999/xlink", "href");
                        if (href != null && href.length() > 0) {
                            result = StringUtils.resolve(current.getPath(), href);
                            // Leaving the loop early is enough; the finally block closes the
                            // reader either way.
                            break;
                        }
                    } else if (parser.getName().equalsIgnoreCase("svg")) {
                        inSvg = true;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("svg")) {
                        inSvg = false;
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return result;
    }

    /**
     * Scans the whole document, ignoring case, for the first img element with a non-empty src and
     * resolves it against this entry's path.
     */
    private String findImgSrc(@NonNull OpfItem current) throws XmlPullParserException, IOException, CgvError {
        String result = null;
        XmlReader reader = null;
        try {
            reader = openReader(current.getPath());
            XmlPullParser parser = XmlUtils.createParser(reader);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("img".equalsIgnoreCase(parser.getName())) {
                        String src = parser.getAttributeValue(null, "src");
                        if (src != null && src.length() > 0) {
                            result = StringUtils.resolve(current.getPath(), src);
                            break;
                        }
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return result;
    }

    /**
     * Builds the map from svg link elements and the shapes inside them, using inSvg and inAnchor
     * as a small state machine; parse and open errors are logged and whatever was collected so far
     * is returned.
     */
    private ClickableMap parseClickableMap(@NonNull OpfItem current) {
        ClickableMap map = new ClickableMap();
        XmlReader reader = null;
        try {
            reader = openReader(current.getPath());
            XmlPullParser parser = XmlUtils.createParser(reader);
            boolean inSvg = false;
            boolean inAnchor = false;
            ClickableMap.Anchor anchor = null;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag;
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();

                    // While inside a link, only rect, circle and polygon add shapes; other tags
                    // are ignored, including a nested link.
                    if (inAnchor) {
                        try {
                            if (tag.equalsIgnoreCase("rect")) {
                                // Attribute strings are passed as read, possibly null; an
                                // IllegalArgumentException from the anchor drops only that one
                                // shape.
                                anchor.addRect(parser.getAttributeValue(null, "x"),
                                        parser.getAttributeValue(null, "y"),
                                        parser.getAttributeValue(null, "width"),
                                        parser.getAttributeValue(null, "height"));
                            } else if (tag.equalsIgnoreCase("circle")) {
                                anchor.addCircle(parser.getAttributeValue(null, "cx"),
                                        parser.getAttributeValue(null, "cy"),
                                        parser.getAttributeValue(null, "r"));
                            } else if (tag.equalsIgnoreCase("polygon")) {
                                anchor.addPolygon(parser.getAttributeValue(null, "points"));
                            }
                        } catch (IllegalArgumentException e) {
                            CgvLog.logThrowable(e);
                        }
                    } else if (inSvg) {
                        if (tag.equalsIgnoreCase("a")) {
                            String href = parser.getAttributeValue("http://www.w3.org/1999/xlink", "href");
                            if (href != null && href.length() > 0) {
                                Uri hrefUri = Uri.parse(href);
                                // A relative href is resolved against this entry's path, while an
                                // absolute one keeps its parsed Uri.
                                if (hrefUri.isRelative()) {
                                    anchor = new ClickableMap.Anchor(StringUtils.resolve(current.getPath(), href));
                                } else {
                                    anchor = new ClickableMap.Anchor(hrefUri);
                                }
                                // A link without a usable href leaves inAnchor false, so its
                                // shapes are not collected.
                                inAnchor = true;
                            }
                        }
                    } else if (tag.equalsIgnoreCase("svg")) {
                        inSvg = true;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    tag = parser.getName();
                    if (tag.equalsIgnoreCase("svg")) {
                        inSvg = false;
                    } else if (tag.equalsIgnoreCase("a")) {
                        // A link with no valid shapes is not added; the leftover anchor is
                        // replaced by the next link that has an href.
                        if (anchor != null && anchor.getShapeCount() > 0) {
                            map.addAnchor(anchor);
                            anchor = null;
                        }
                        inAnchor = false;
                    }
                }
            }
        } catch (XmlPullParserException | IOException | CgvError e) {
            CgvLog.logThrowable(e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        return map;
    }
}
