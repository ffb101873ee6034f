package com.talbeza.bookreader.container;

/**
 * PDFを扱う{@link Publication}実装.
 */
class PdfPublication implements Publication {

}
