package com.talbeza.bookreader;

import android.support.annotation.NonNull;

/**
 * Outcome of a text search, holding a status and a count supplied at construction.
 */
public class SearchResult {
    /**
     * Status of search result.
     */
    public enum Status {
        /**
         * The query string has been found.
         */
        FOUND,

        /**
         * The query string was not found.
         */
        NOT_FOUND,

        /**
         * The error has occurred during processing.
         */
        ERROR
    }

    private final @NonNull Status status;
    private final int count;

    /**
     * Created only within this package. Callers read the status through getStatus.
     */
    SearchResult(@NonNull final Status status, final int count) {
        this.status = status;
        this.count = count;
    }

    @NonNull
    public Status getStatus() {
        return this.status;
    }
}
