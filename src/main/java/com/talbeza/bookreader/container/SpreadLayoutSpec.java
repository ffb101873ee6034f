package com.talbeza.bookreader.container;

import java.io.Serializable;

/**
 * Immutable layout settings for one spine item; fallbackLayout takes part in neither equals nor
 * hashCode.
 */
public final class SpreadLayoutSpec implements Serializable {

    public enum PageSpread {
        AUTO, FULL, DOUBLE;

        /**
         * Matching is exact and case-sensitive; null or any other value, including "auto", gives
         * AUTO.
         */
        public static PageSpread parse(String value) {
            if (value != null) {
                if ("full".contentEquals(value)) {
                    return FULL;
                } else if("double".contentEquals(value)) {
                    return DOUBLE;
                }
            }
            return AUTO; // 指定なしは、AUTOとしても良い
        }
    }

    public enum PageSide {
        DEFAULT, LEFT, RIGHT, CENTER
    }

    public enum DeviceOrientation {
        LANDSCAPE, PORTRAIT, BOTH, UNDEFINED;

        /**
         * Null or unrecognised values give UNDEFINED, not the BOTH that DEFAULT uses.
         */
        public static DeviceOrientation parse(String value) {
            if (value != null) {
                if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }
    }

    public enum RenditionLayout {
        UNDEFINED, REFLOWABLE, PREPAGINATED;

        /**
         * Only the exact lowercase "pre-paginated" and "reflowable" are recognised; anything else,
         * including null, is UNDEFINED.
         */
        public static RenditionLayout parse(String value) {
            if (value != null) {
                if ("pre-paginated".contentEquals(value)) {
                    return PREPAGINATED;
                } else if ("reflowable".contentEquals(value)) {
                    return REFLOWABLE;
                }
            }
            return UNDEFINED;
        }
    }

    public enum RenditionSpread {
        UNDEFINED, NONE, PORTRAIT, LANDSCAPE, BOTH, AUTO;

        /**
         * Exact, case-sensitive match, so "Auto" gives UNDEFINED rather than AUTO.
         */
        public static RenditionSpread parse(String value) {
            if (value != null) {
                if ("none".contentEquals(value)) {
                    return NONE;
                } else if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                } else if ("auto".contentEquals(value)) {
                    return AUTO;
                }
            }
            return UNDEFINED;
        }

    }

    public enum AccessScroll {
        UNDEFINED, NONE, HORIZONTAL, VERTICAL, BOTH;

        /**
         * Null or unknown values give UNDEFINED, which is kept apart from an explicit "none".
         */
        public static AccessScroll parse(String value) {
            if (value != null) {
                if ("horizontal".contentEquals(value)) {
                    return HORIZONTAL;
                } else if ("vertical".contentEquals(value)) {
                    return VERTICAL;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                } else if ("none".contentEquals(value)) {
                    return NONE;
                }
            }
            return UNDEFINED;
        }
    }

    public enum AccessOrientation {
        UNDEFINED, BOTH, LANDSCAPE, PORTRAIT;

        /**
         * Exact match only; null or unknown values give UNDEFINED.
         */
        public static AccessOrientation parse(String value) {
            if (value != null) {
                if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                } else if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                } else if ("both".contentEquals(value)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Settings used when nothing is specified; its viewport is null, which equals() and hashCode()
     * both accept.
     */
    public static final SpreadLayoutSpec DEFAULT = new SpreadLayoutSpec(PageSpread.AUTO, PageSide.DEFAULT, DeviceOrientation.BOTH, null, RenditionLayout.REFLOWABLE, RenditionSpread.AUTO, AccessScroll.NONE, AccessOrientation.BOTH, RenditionLayout.UNDEFINED);

    private final PageSpread pageSpread;
    private final PageSide pageSide;
    private final DeviceOrientation deviceOrientation;
    private final ViewportProperties viewport;

    private final RenditionLayout renditionLayout;
    private final RenditionSpread renditionSpread;
    private final AccessScroll accessScroll;
    private final AccessOrientation accessOrientation;
    private final RenditionLayout fallbackLayout;

    public SpreadLayoutSpec(PageSpread pageSpread, PageSide pageSide, DeviceOrientation deviceOrientation, ViewportProperties viewport, RenditionLayout renditionLayout, RenditionSpread renditionSpread, AccessScroll accessScroll, AccessOrientation accessOrientation, RenditionLayout fallbackLayout) {
        this.pageSpread = pageSpread;
        this.pageSide = pageSide;
        this.deviceOrientation = deviceOrientation;
        this.viewport = viewport;
        this.renditionLayout = renditionLayout;
        this.renditionSpread = renditionSpread;
        this.accessScroll = accessScroll;
        this.accessOrientation = accessOrientation;
        this.fallbackLayout = fallbackLayout;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Also rejects null, since instanceof is false for null.
        if (!(o instanceof SpreadLayoutSpec)) {
            return false;
        }

        SpreadLayoutSpec that = (SpreadLayoutSpec) o;

        // Enum fields are compared by identity; fallbackLayout is not compared.
        if (this.pageSpread != that.pageSpread || this.pageSide != that.pageSide || this.deviceOrientation != that.deviceOrientation || this.renditionLayout != that.renditionLayout || this.renditionSpread != that.renditionSpread || this.accessScroll != that.accessScroll || this.accessOrientation != that.accessOrientation) {
            return false;
        } else if (viewport == null) {
            return that.viewport == null;
        } else {
            return viewport.equals(that.viewport);
        }
    }

    @Override
    public int hashCode() {
        // Each field is mixed in after multiplying by 7; a null field adds nothing, but the
        // multiplication still applies.
        int hash = 0;

        hash *= 7;
        // Enum hash codes are identity based, so the result can differ between runs and should not
        // be stored.
        if (this.pageSpread != null) {
            hash ^= this.pageSpread.hashCode();
        }

        hash *= 7;
        if (this.pageSide != null) {
            hash ^= this.pageSide.hashCode();
        }

        hash *= 7;
        if (this.deviceOrientation != null) {
            hash ^= this.deviceOrientation.hashCode();
        }

        hash *= 7;
        if (viewport != null) {
            hash ^= viewport.hashCode();
        }

        hash *= 7;
        if (this.renditionLayout != null) {
            hash ^= this.renditionLayout.hashCode();
        }

        hash *= 7;
        if (this.renditionSpread != null) {
            hash ^= this.renditionSpread.hashCode();
        }

        hash *= 7;
        if (this.accessScroll != null) {
            hash ^= this.accessScroll.hashCode();
        }

        hash *= 7;
        if (this.accessOrientation != null) {
            hash ^= this.accessOrientation.hashCode();
        }

        return hash;
    }

    public PageSide getPageSide() {
        return pageSide;
    }

    public RenditionSpread getRenditionSpread() {
        return renditionSpread;
    }

    public AccessScroll getAccessScroll() {
        return accessScroll;
    }

    public AccessOrientation getAccessOrientation() {
        return accessOrientation;
    }
}
