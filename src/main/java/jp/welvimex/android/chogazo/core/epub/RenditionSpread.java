/*
 * Rendition spread tokens, compared against spine properties in OpfSpineItem, with AUTO also
 * listed.
 */
package jp.welvimex.android.chogazo.core.epub;

enum RenditionSpread {
    NONE("rendition:spread-none"),
    LANDSCAPE("rendition:spread-landscape"),
    PORTRAIT("rendition:spread-portrait"),
    BOTH("rendition:spread-both"),
    AUTO("rendition:spread-auto");

    private String value;

    RenditionSpread(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
