/*
 * Four placements of one page on a sheet.
 */
package com.talbeza.bookreader.container;

/**
 * Where a single page is placed on a sheet. DEFAULT follows the reading direction.
 */
public enum PageLayout {
    DEFAULT,
    LEFT,
    RIGHT,
    CENTER
}
