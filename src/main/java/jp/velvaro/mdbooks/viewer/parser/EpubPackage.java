/*
 * Maps an EPUB package document onto plain fields through XStream annotations: metadata (titles,
 * publisher, creators and meta entries), the manifest items, and the spine with its reading order
 * and page direction. Repeated child elements are collected directly into lists without a wrapper
 * element. The field initializers give empty lists and linear set to true wherever nothing
 * overrides them, so a freshly built instance is a usable empty package.
 */
package jp.velvaro.mdbooks.viewer.parser;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import proguard.annotation.Keep;

@XStreamAlias("package")
public class EpubPackage implements Serializable {
    @XStreamAlias("opf:metadata")
    Metadata metadata = new Metadata();

    @XStreamAlias("opf:manifest")
    Manifest manifest = new Manifest();

    @XStreamAlias("opf:spine")
    Spine spine = new Spine();

    static class Metadata implements Serializable {
        /**
         * No initializer here, so title and creator stay null when the package has no such
         * elements.
         */
        @XStreamImplicit(itemFieldName = "dc:title")
        List<String> title;

        @XStreamAlias("dc:publisher")
        String publisher;

        @XStreamImplicit(itemFieldName = "dc:creator")
        List<String> creator;

        @XStreamImplicit(itemFieldName = "opf:meta")
        List<Meta> meta = new ArrayList<>();

        /**
         * Puts the element's text in value and reads every other field from attributes; for
         * example, meta property="rendition:layout" with text pre-paginated fills property and
         * value.
         */
        @XStreamConverter(value = ToAttributedValueConverter.class, strings = "value")
        static class Meta implements Serializable {
            @XStreamAlias("name")
            @XStreamAsAttribute
            String name;

            @XStreamAlias("content")
            @XStreamAsAttribute
            String content;

            @XStreamAlias("property")
            @XStreamAsAttribute
            String property;

            /**
             * Holds the element text and is read by EpubParser for rendition:layout.
             */
            @Keep
            String value;
        }
    }

    static class Manifest implements Serializable {
        @XStreamImplicit(itemFieldName = "item")
        List<Item> items = new ArrayList<>();

        static class Item implements Serializable {
            @XStreamAlias("id")
            @XStreamAsAttribute
            String id;

            @XStreamAlias("href")
            @XStreamAsAttribute
            String href;

            @XStreamAlias("fallback")
            @XStreamAsAttribute
            String fallback;

            @XStreamAlias("media-type")
            @XStreamAsAttribute
            String mediaType;

            @XStreamAlias("properties")
            @XStreamAsAttribute
            String properties;
        }

    }

    static class Spine implements Serializable {
        @XStreamAlias("page-progression-direction")
        @XStreamAsAttribute
        String pageProgressionDirection;

        @XStreamImplicit(itemFieldName = "itemref")
        List<ItemRef> itemRefs = new ArrayList<>();

        static class ItemRef implements Serializable {
            @XStreamAlias("idref")
            @XStreamAsAttribute
            String idRef;

            /**
             * Reads yes and no as true and false; without the attribute, the initializer keeps the
             * itemref linear.
             */
            @XStreamAlias("linear")
            @XStreamAsAttribute
            @XStreamConverter(value = BooleanConverter.class, booleans = false, strings = { "yes", "no" })
            boolean linear = true;

            @XStreamAlias("properties")
            @XStreamAsAttribute
            String properties;
        }
    }
}
