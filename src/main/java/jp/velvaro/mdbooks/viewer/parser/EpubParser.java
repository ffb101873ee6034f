package jp.velvaro.mdbooks.viewer.parser;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.InputStream;
import java.io.Serializable;

import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class EpubParser extends AbstractParser implements Serializable {
    String rootFilePath;
    EpubPackage opfPackage;
    boolean fixedLayout;
    boolean leftToRight;

    @Override
    protected boolean parse2() throws Exception {
        if(!readContainer()) {
            return false;
        }
        if(!readPackage()) {
            return false;
        }
        if (fixedLayout || reader.isCompletion()) {
            return true;
        }
        return false;
    }

    private boolean readContainer() throws Exception  {
        if(rootFilePath != null) {
            return true;
        }

        InputStream in = reader.getItemStream("META-INF/container.xml");
        if (in == null) {
            return false;
        }

        Document doc = newDocumentBuilder().parse(in);
        rootFilePath = XPathFactory.newInstance().newXPath().evaluate(
                "/container/rootfiles/rootfile/@full-path", doc);
        return true;
    }

    private boolean readPackage() throws Exception  {
        if(opfPackage != null) {
            return true;
        }

        InputStream in = reader.getItemStream(rootFilePath);
        if (in == null) {
            return false;
        }

        try {
            XStream x = new XStream(new PureJavaReflectionProvider());
            x.ignoreUnknownElements();
            x.processAnnotations(EpubPackage.class);
            x.allowTypesByWildcard(new String[]{"jp.velvaro.mdbooks.viewer.parser.**"});
            opfPackage = (EpubPackage) x.fromXML(in);
            for (EpubPackage.Metadata.Meta meta : opfPackage.metadata.meta) {
                if (StringUtils.equals(meta.name, "book-type")) {
                    fixedLayout = StringUtils.equals(meta.content, "comic");
                    break;
                }

                if (StringUtils.equals(meta.property, "rendition:layout")) {
                    fixedLayout = StringUtils.equals(meta.value, "pre-paginated");
                    break;
                }

                if (StringUtils.startsWith(meta.property, "omf:")) {
                    fixedLayout = true;
                    break;
                }
            }
            leftToRight = !StringUtils.equals(opfPackage.spine.pageProgressionDirection, "rtl");
        } catch(Exception e) {
            e.printStackTrace();
            opfPackage = new EpubPackage();
        }
        return true;
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

}
