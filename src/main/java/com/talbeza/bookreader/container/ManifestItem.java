/*
 * Read-only view of one manifest resource: its id, its href both as written and as resolved, and
 * any extra data the format adds.
 */
package com.talbeza.bookreader.container;

/**
 * manifest内のリソースのModel
 */
public interface ManifestItem {
    String getId();

    /**
     * The href resolved against the package document, or null when it is no plain relative path.
     */
    String getPath();

    /**
     * The href as written in the package document.
     */
    String getHref();

    /**
     * Data the package format adds to the item, such as the link info of a JSON pack; may be null.
     */
    Object getAdditional();
}
