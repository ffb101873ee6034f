package jp.velvaro.mdbooks.viewer.parser;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OmfParser extends AbstractParser implements Serializable {
    private EpubParser epubParser;
    private List<OmfPage> pages;
    private List<List<OmfPage>> spreads;
    private int resolvedCount;
    private int lastReported = -1;

    private ArrayList<PageLocator> locators;

    private transient Listener listener;
    private transient XPathExpression imageXPath;

    public OmfParser(EpubParser epubParser) {
        this.epubParser = epubParser;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean parse2() throws Exception {
        imageXPath = XPathFactory.newInstance().newXPath().compile(
                "//image/@href | //img/@src");

        // Index OmfPage
        if(!indexPages()) {
            return false;
        }

        // Resolve image href
        if(!resolveImagePaths()) {
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
        listener = null;
        super.stop();
    }

    @Override
    protected void reportError(Exception e) {
        super.reportError(e);

        if (lastReported < 0) {
            lastReported = 0;
        }
        else if (lastReported != resolvedCount) {
            lastReported = resolvedCount;
            if (listener != null) {
                listener.onProgress(resolvedCount);
            }
        }
    }

    private boolean indexPages() {
        if(pages != null) {
            return true;
        }

        // ---- Index manifest

        List<EpubPackage.Manifest.Item> manifestItems = epubParser.opfPackage.manifest.items;
        Map<String, EpubPackage.Manifest.Item> manifestIdMap =
                new HashMap<>(manifestItems.size());
        for(EpubPackage.Manifest.Item item : manifestItems) {
            manifestIdMap.put(item.id, item);
        }

        // ---- Index spine
        List<EpubPackage.Spine.ItemRef> itemRefs = epubParser.opfPackage.spine.itemRefs;
        pages = new ArrayList<>(itemRefs.size());
        spreads = new ArrayList<>(itemRefs.size());
        List<OmfPage> currentSpread = null;
        for(EpubPackage.Spine.ItemRef itemRef : itemRefs) {
            if(!itemRef.linear) {
                continue;
            }

            OmfPage page = new OmfPage(epubParser.rootFilePath);
            page.spread = spreadOf(itemRef);
            page.item = manifestIdMap.get(itemRef.idRef);
            page.fallbackItem = manifestIdMap.get(page.item.fallback);

            if(isImage(page.item)) {
                page.imagePath = page.getPath();
            }
            else if(isImage(page.fallbackItem)) {
                page.imagePath = page.getFallbackPath();
            }

            if(currentSpread == null || !currentSpread.get(currentSpread.size() - 1)
                    .matchesSpread(page.spread, epubParser.leftToRight)) {
                currentSpread = new ArrayList<>(2);
                spreads.add(currentSpread);
            }

            pages.add(page);
            currentSpread.add(page);
            page.pageIndex = pages.size() - 1;
            page.spreadIndex = spreads.size() - 1;
        }

        return true;
    }

    private PageSpread spreadOf(EpubPackage.Spine.ItemRef itemRef) {
        if(itemRef.properties == null) {
            return PageSpread.DEFAULT;
        }

        String[] properties = itemRef.properties.split(" ");
        for(String p : properties) {
            if (p.compareTo("page-spread-left") == 0) {
                return PageSpread.LEFT;
            }

            if (p.compareTo("page-spread-right") == 0) {
                return PageSpread.RIGHT;
            }

            if (p.compareTo("rendition:page-spread-center") == 0) {
                return PageSpread.CENTER;
            }
        }

        return PageSpread.DEFAULT;
    }

    private boolean isImage(EpubPackage.Manifest.Item item) {
        return item != null && StringUtils.startsWith(item.mediaType, "image/") &&
                !StringUtils.endsWith(item.mediaType, "/svg+xml");
    }

    private String resolvePath(String rootFilePath, String href) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(rootFilePath), href);
    }

    private boolean resolveImagePaths() {
        int count = resolvedCount;
        for(; count < pages.size(); count++) {
            OmfPage page = pages.get(count);
            if(page.imagePath == null) {
                String imageEntry = page.getPath();
                if(!reader.containsItem(imageEntry)) {
                    break;
                }
                page.imagePath = readImagePath(imageEntry);
            }

            if(page.imagePath == null && page.fallbackItem != null) {
                String fallbackEntry = page.getFallbackPath();
                if(!reader.containsItem(fallbackEntry)) {
                    break;
                }
                page.imagePath = readImagePath(fallbackEntry);
            }

            if (page.imagePath == null) {
                page.imagePath = "";
            }
            else if (!reader.containsItem(page.imagePath)) {
                break;
            }
        }

        resolvedCount = count;
        return true;
    }

    private String readImagePath(String svgEntry) {
        InputStream in = reader.getItemStream(svgEntry);
        if(in == null) {
            return null;
        }

        try {
            Document doc = newDocumentBuilder().parse(in);
            String href = imageXPath.evaluate(doc);
            if(StringUtils.isNotEmpty(href)) {
                return resolvePath(svgEntry, href);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isLeftToRight() {
        return epubParser.leftToRight;
    }

    public interface Listener {
        void onProgress(int count);
    }

    public int getPageCount() {
        return pages.size();
    }

    public int getResolvedCount() {
        return resolvedCount;
    }

    public OmfPage getPage(int pageIndex) {
        return pages.get(pageIndex);
    }

    public List<OmfPage> getSpreadPages(int spreadIndex) {
        return spreads.get(spreadIndex);
    }

    public InputStream getPageStream(int pageIndex) {
        OmfPage page = pages.get(pageIndex);
        return reader.getItemStream(page.imagePath);
    }

    public ArrayList<PageLocator> getPageLocators() {
        if (locators != null) {
            return locators;
        }

        ArrayList<PageLocator> ls = new ArrayList<>();

        EpubPackage.Manifest.Item nav = null;
        for(EpubPackage.Manifest.Item item : epubParser.opfPackage.manifest.items) {
            if(StringUtils.equals(item.properties, "nav")) {
                nav = item;
                break;
            }
        }
        if (nav == null) {
            locators = ls;
            return ls;
        }

        String href = resolvePath(epubParser.rootFilePath, nav.href);
        InputStream navIn = reader.getItemStream(href);
        if (navIn == null) {
            return ls;
        }

        try {
            Document doc = newDocumentBuilder().parse(navIn);
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList ns = (NodeList) xPath.evaluate("//nav", doc, XPathConstants.NODESET);
            XPathExpression aXPath = xPath.compile(".//a");
            for (int i = 0; i < ns.getLength(); i++) {
                Node n = ns.item(i);
                Node et = n.getAttributes().getNamedItem("epub:type");
                String epubType = et == null ? null : et.getNodeValue();
                if (epubType == null || StringUtils.equals(epubType, "toc")) {
                    NodeList as = (NodeList) aXPath.evaluate(n, XPathConstants.NODESET);
                    for (int m = 0; m < as.getLength(); m++) {
                        Node a = as.item(m);
                        Node aHref = a.getAttributes().getNamedItem("href");
                        String target = resolvePath(href, aHref == null ? null : aHref.getNodeValue());
                        for (OmfPage p : pages) {
                            if (StringUtils.equals(p.getPath(), target)) {
                                ls.add(BasePageLocator.builder()
                                        .pageIndex(Long.valueOf(p.getPageIndex()))
                                        .text(a.getTextContent()).build());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        locators = ls;
        return ls;
    }
}
