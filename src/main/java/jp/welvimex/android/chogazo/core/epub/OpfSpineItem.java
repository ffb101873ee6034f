/*
 * Presents one reading-order entry as a PageItem by wrapping its manifest OpfItem. The page id
 * comes from the item's path, the location from the item's image key with a fallback of "/" plus
 * the index, and the clickable map is taken from the item. Spread, scroll and orientation settings
 * are read from the entry's own property tokens first and fall back to the book-wide values in
 * OpfMeta when no token matches.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;

class OpfSpineItem implements PageItem {
    private final int index;
    private final EpubCfi cfi;
    private final OpfItem item;
    private final String[] properties;
    /**
     * True when the attribute is absent or equals "yes" ignoring case; any other value, such as
     * "no", gives false.
     */
    private final boolean linear;
    private final OpfMeta meta;

    /**
     * Location computed once by getLocation and reused afterwards.
     */
    private String cachedPath;

    OpfSpineItem(
            int index,
            @NonNull OpfMeta meta,
            @NonNull OpfItem item,
            @Nullable String properties,
            @Nullable String linear) {
        this.index = index;
        this.cfi = new EpubCfi(index);
        this.meta = meta;
        this.item = item;
        this.properties = properties != null ? properties.split(" ") : null;
        this.linear = linear == null || "yes".equalsIgnoreCase(linear);
    }

    @Override
    @NonNull
    public String getPageId() {
        return item.getFilePath();
    }

    @Override
    @NonNull
    public Cfi getCfi() {
        return cfi;
    }

    @Override
    @NonNull
    public String getLocation() {
        // For index 3 with no image found, "/3" is cached; after an IOException "/3" is returned
        // but not cached, so the lookup is tried again next time.
        if (cachedPath == null) {
            String path = null;
            try {
                path = item.getKey();
            } catch (IOException ignored) {
                return "/" + index;
            }
            cachedPath = path == null ? "/" + index : path;
        }
        return cachedPath;
    }

    @Override
    @Nullable
    public ClickableMap getClickableMap() {
        return item.getClickableMap();
    }

    String getItemId() {
        return item.getId();
    }

    boolean isLinear() {
        return linear;
    }

    @NonNull
    PageSpread getPageSpread() {
        // The first token matching any spread value wins, in the order the tokens appear; with no
        // match the result is NONE.
        if (properties != null) {
            for (String property : properties) {
                if (property.equals(PageSpread.LEFT.getValue())) {
                    return PageSpread.LEFT;
                } else if (property.equals(PageSpread.RIGHT.getValue())) {
                    return PageSpread.RIGHT;
                } else if (property.equals(PageSpread.CENTER.getValue())) {
                    return PageSpread.CENTER;
                }
            }
        }
        return PageSpread.NONE;
    }

    @NonNull
    RenditionSpread getRenditionSpread() {
        if (properties != null) {
            for (String property : properties) {
                // AUTO is not checked here, so a rendition:spread-auto token falls through to the
                // book-wide value from meta.
                if (property.equals(RenditionSpread.NONE.getValue())) {
                    return RenditionSpread.NONE;
                } else if (property.equals(RenditionSpread.LANDSCAPE.getValue())) {
                    return RenditionSpread.LANDSCAPE;
                } else if (property.equals(RenditionSpread.PORTRAIT.getValue())) {
                    return RenditionSpread.PORTRAIT;
                } else if (property.equals(RenditionSpread.BOTH.getValue())) {
                    return RenditionSpread.BOTH;
                }
            }
        }
        return meta.getRenditionSpread();
    }

    @NonNull
    AccessScroll getAccessScroll() {
        // Per-entry access tokens count only when meta has access enabled; otherwise the book-wide
        // setting is used even if tokens are present.
        if (meta.isAccessEnabled() && properties != null) {
            for (String property : properties) {
                switch (property) {
                    case "access:scroll-none":
                        return AccessScroll.NONE;
                    case "access:scroll-horizontal":
                        return AccessScroll.HORIZONTAL;
                    case "access:scroll-vertical":
                        return AccessScroll.VERTICAL;
                    case "access:scroll-both":
                        return AccessScroll.BOTH;
                }
            }
        }
        return meta.getAccessScroll();
    }

    @NonNull
    AccessOrientation getAccessOrientation() {
        if (meta.isAccessEnabled() && properties != null) {
            for (String property : properties) {
                switch (property) {
                    case "access:orientation-landscape":
                        return AccessOrientation.LANDSCAPE;
                    case "access:orientation-portrait":
                        return AccessOrientation.PORTRAIT;
                    case "access:orientation-both":
                        return AccessOrientation.BOTH;
                }
            }
        }
        return meta.getAccessOrientation();
    }
}
