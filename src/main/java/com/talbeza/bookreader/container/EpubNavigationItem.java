/*
 * Tags navigation items as EPUB ones, adding nothing to NavigationItem.
 */
package com.talbeza.bookreader.container;

public interface EpubNavigationItem extends NavigationItem {
}
