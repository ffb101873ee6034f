package com.talbeza.bookreader.container;

import java.net.URI;

interface UriFilter {
    /**
     * NcxParser treats a null result as a rejected source.
     */
    URI filter(String uriStr);
}
