/*
 * Spine property tokens that place a page on the left, right or center of a spread.
 */
package jp.welvimex.android.chogazo.core.epub;

enum PageSpread {
    LEFT("page-spread-left"),
    RIGHT("page-spread-right"),
    CENTER("rendition:page-spread-center"),
    /**
     * NONE has no token and is what OpfSpineItem returns when no token matches.
     */
    NONE(null);

    private String value;

    PageSpread(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
