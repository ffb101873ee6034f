/*
 * Plain data for a parsed NCX: a final list of navigation points, each holding its play order,
 * nesting depth, labels and target URI.
 */
package com.talbeza.bookreader.container;

import java.net.URI;
import java.util.List;

/**
 * The navigation map of an NCX document (the EPUB 2 table of contents), as read by NcxParser.
 */
final class Ncx {

    /**
     * navLabel: the text of a navigation point in one language; lang is null when not given.
     */
    static final class NavLabel {
        final String lang;
        final String text;

        NavLabel(String lang, String text) {
            this.lang = lang;
            this.text = text;
        }
    }

    /**
     * navPoint: depth counts from 1 for the top level; contentUri is empty when the point has no
     * usable content source.
     */
    static final class NcxNavPoint {
        final int playOrder;
        final int depth;
        /**
         * A point may carry several labels, each tagged with its own lang.
         */
        final List<NavLabel> labels;
        final URI contentUri;

        NcxNavPoint(int playOrder, int depth, List<NavLabel> labels, URI contentUri) {
            this.playOrder = playOrder;
            this.depth = depth;
            this.labels = labels;
            this.contentUri = contentUri;
        }
    }

    /**
     * In document order, each point before the points nested in it.
     */
    final List<NcxNavPoint> navPoints;

    Ncx(List<NcxNavPoint> navPoints) {
        this.navPoints = navPoints;
    }
}
