package com.talbeza.bookreader.container;

import java.io.Closeable;

/**
 * Declares nothing beyond Closeable; holders release it through close().
 */
interface PdfLoader extends Closeable {
}
