package com.talbeza.bookreader.container;

/**
 * Declares no members; PdfPublication implements it as a plain type.
 */
public interface Publication {


}
