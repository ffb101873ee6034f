/*
 * An EPUB navigation list: its items and the labels it is looked up by.
 */
package com.talbeza.bookreader.container;

public interface EpubNavigationList {
    EpubNavigationItem[] getItems();
    String[] getLabels();
}
