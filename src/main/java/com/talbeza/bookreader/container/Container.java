package com.talbeza.bookreader.container;

import java.io.Closeable;

/**
 * Content that BookPageView can open. The reader releases it through close().
 */
public interface Container extends Closeable {
}
