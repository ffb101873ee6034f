/*
 * Turns a navigation document into EpubNavigationList objects through a SAX handler. NavHandler
 * tracks the open nav, its ol depth and one text capture at a time. A finished capture becomes
 * either the nav's title or an item, and a closing nav stores its items as a list, so lists come
 * back in the order their nav elements close.
 */
package com.talbeza.bookreader.container;

import com.talbeza.bookreader.container.EpubPublicationImpl.EpubNavigationListImpl;
import com.talbeza.bookreader.container.EpubPublicationImpl.NavigationItemImpl;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the nav elements of an EPUB 3 navigation document. Each nav becomes one list labelled
 * with its epub:type values (such as "toc"), holding its a and span entries in document order;
 * depth 0 is the outermost ol.
 */
final class NavigationDocumentParser {

    private static final String EPUB_NAMESPACE = "http://www.idpf.org/2007/ops";

    /**
     * uriFilter turns each href into the URI stored on the item, and a null result leaves that
     * item without a target.
     */
    List<? extends EpubNavigationList> parse(UriFilter uriFilter, InputSource source)
            throws IOException, SAXException {
        NavHandler handler = new NavHandler(uriFilter);
        NcxParser.parseNamespaceAware(source, handler);
        return handler.lists;
    }

    private static final class NavHandler extends DefaultHandler {
        private final UriFilter uriFilter;
        /**
         * Filled as each nav closes; parse returns this same list.
         */
        private final List<EpubNavigationList> lists = new ArrayList<>();

        private boolean inNav;
        private List<String> labels;
        private List<NavigationItemImpl> items;
        private String title;
        /**
         * The number of ol elements open in the current nav. endText stores max(olDepth - 1, 0),
         * so an a in the outermost ol and one outside every ol both get depth 0.
         */
        private int olDepth;

        /** Non-null while the text of a heading, a or span is being collected. */
        private StringBuilder text;
        /** Elements open inside the one whose text is collected, that one included. */
        private int textDepth;
        private boolean textIsHeading;
        private String href;

        NavHandler(UriFilter uriFilter) {
            this.uriFilter = uriFilter;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Every external entity resolves to empty text, so a DOCTYPE never makes the parser
            // read another source.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // During a capture, every element, even a nested a, only deepens the capture. Its text
            // joins the outer label and its href is ignored.
            if (text != null) {
                textDepth++;
                return;
            }
            if (localName.equals("nav")) {
                String type = attributes.getValue(EPUB_NAMESPACE, "type");
                inNav = true;
                // An epub:type of "toc landmarks" splits on whitespace into two labels, and a
                // missing or blank attribute gives no labels.
                labels = type == null || type.trim().isEmpty()
                        ? Collections.<String>emptyList() : Arrays.asList(type.trim().split("\\s+"));
                items = new ArrayList<>();
                title = null;
                olDepth = 0;
            } else if (!inNav) {
                return;
            } else if (localName.equals("ol")) {
                olDepth++;
            } else if (localName.equals("a") || localName.equals("span")) {
                startText(false);
                href = localName.equals("a") ? attributes.getValue("href") : null;
            } else if (olDepth == 0 && localName.matches("h[1-6]")) {
                startText(true);
            }
        }

        private void startText(boolean heading) {
            text = new StringBuilder();
            textDepth = 1;
            textIsHeading = heading;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (text != null) {
                // The capture ends when the element that started it closes, which the depth count
                // detects even when markup is nested inside it.
                if (--textDepth == 0) {
                    endText();
                }
                return;
            }
            if (!inNav) {
                return;
            }
            if (localName.equals("ol")) {
                olDepth--;
            } else if (localName.equals("nav")) {
                lists.add(new EpubNavigationListImpl(title, items, labels));
                inNav = false;
            }
        }

        private void endText() {
            // Runs of whitespace collapse to one space, so a label split across lines becomes a
            // single line.
            String label = text.toString().replaceAll("\\s+", " ").trim();
            text = null;
            if (textIsHeading) {
                title = label;
                return;
            }
            URI target = href == null ? null : uriFilter.filter(href);
            // The last argument is true only when the filtered target is an absolute URI, one with
            // a scheme.
            items.add(new NavigationItemImpl(label, target, Math.max(olDepth - 1, 0), null,
                    target != null && target.isAbsolute()));
        }
    }
}
