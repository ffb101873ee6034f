/*
 * Common contract for the OPF and JSON package documents: the rendition spread setting plus nested
 * item and spine reference types.
 */
package com.talbeza.bookreader.container;

/**
 * A package document read from an OPF file or from a JSON pack.
 */
public interface OpfPackageDocumentBase {

    SpreadLayoutSpec.RenditionSpread getRenditionSpread();

    /**
     * パッケージドキュメントの「アイテム」。
     */
    interface OpfItem {
        String getItemId();

        String getMediaType();

        String getHref();
    }

    /**
     * A reference from the spine to an item. The OPF form names the item by idref, the JSON form
     * by href (which holds the item id), so each implementation overrides one and the other
     * follows it.
     */
    interface OpfItemRef {
        /**
         * The two defaults call each other, so an implementation that overrides neither recurses
         * until a StackOverflowError.
         */
        default String getIdRef() {
            return getHref();
        }

        default String getHref() {
            return getIdRef();
        }
    }
}
