package com.talbeza.bookreader.container;

/**
 * Declares no members; it serves only as a type.
 */
public interface RichNavigationItem {

}
