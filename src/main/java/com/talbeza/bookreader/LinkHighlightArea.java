/*
 * Holds a link address with start and end offsets; its only constructor, package-private, sets an
 * empty address and zero offsets.
 */
package com.talbeza.bookreader;

public class LinkHighlightArea {

    /**
     * href link address
     */
    private final String href;
    /*
     * Start offset
     */
    private final int startOffset;
    /*
     * End offset
     */
    private final int endOffset;

    LinkHighlightArea() {
        this.href = "";
        this.startOffset = 0;
        this.endOffset = 0;
    }
}
