/*
 * Finds the OPF package documents listed in an EPUB container's META-INF/container.xml and hands
 * out publications built from them, while subclasses supply raw stream and file-size access. The
 * root-file list is parsed once, on first demand, by loadRootFiles and then cached. Each entry
 * opens its EpubPublicationImpl lazily, with this object as the StreamOpener. createFileProvider
 * wraps the same stream access for readers that also need to know which files are scrambled and
 * how large they are.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbeza.bookreader.FileScrambleListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.welvimex.android.chogazo.core.epub.NonLinearSpineItemMode;
import jp.welvimex.android.mars.core.FileProvider;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractReflowableEpubContainer implements OcfAbstractContainer, StreamOpener {

    /**
     * Compared against each root file's xml:id, not its full-path; when null, getPublication takes
     * the first root file and getPreferredRootFileIndex returns 0.
     */
    private String preferredRootFilePath;
    /**
     * Null until loadRootFiles runs; afterwards a list, possibly empty, of the accepted rootfile
     * entries in document order.
     */
    private List<RootFile> rootFiles = null;
    private NonLinearSpineItemMode nonLinearSpineItemMode = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
    private PageProgressionDirection pageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;

    /**
     * Matches the argument against each root file's xml:id attribute, so a value equal to a
     * full-path but to no id finds nothing. Returns null when nothing matches or the publication
     * cannot be opened; if ids repeat, the first match wins.
     */
    @Nullable
    public EpubPublication getPublicationByPath(@NonNull String rootFilePath) {
        // Checked at run time as well, since the NonNull annotation alone does not stop null
        // callers.
        if (rootFilePath == null) {
            throw new IllegalArgumentException();
        }
        // Must run before the loop, because rootFiles stays null until the first load.
        loadRootFiles();
        for (RootFile rootFile : rootFiles) {
            if (rootFilePath.equals(rootFile.rootFileId)) {
                try {
                    return rootFile.getPublication();
                } catch (IOException ioex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gives the position of the root file whose xml:id equals the preferred path, 0 when no
     * preference is set, and -1 when the preference matches no entry; e.g. ids [a, b] with
     * preference b gives 1.
     */
    @IntRange
    public int getPreferredRootFileIndex() {
        if (preferredRootFilePath == null) {
            return 0;
        }
        loadRootFiles();
        for (RootFile rootFile : rootFiles) {
            if (rootFile.rootFileId != null && rootFile.rootFileId.equals(preferredRootFilePath)) {
                // RootFile does not override equals, so indexOf finds this exact entry.
                return rootFiles.indexOf(rootFile);
            }
        }
        return -1;
    }

    /* ===================== OcfAbstractContainer implementation ===================== */

    @Nullable
    @Override
    public EpubPublication getPublication() {
        // A preferred path that matches nothing yields null here, with no fall back to the first
        // root file.
        if (preferredRootFilePath != null) {
            return getPublicationByPath(preferredRootFilePath);
        }
        loadRootFiles();
        if (rootFiles.isEmpty()) {
            return null;
        }
        try {
            return rootFiles.get(0).getPublication();
        } catch (IOException ioex) {
            return null;
        }
    }

    /**
     * Each call returns a new provider bound to this container; a listener, when given, alone
     * decides which contents count as scrambled.
     */
    @NonNull
    public FileProvider createFileProvider(@Nullable final FileScrambleListener listener) {
        return new FileProvider() {
            @Override
            @Nullable
            public InputStream getInputStream(@NonNull String contentPath)
                    throws IOException {
                try {
                    return openStream(contentPath);
                } catch (FileNotFoundException fnfex){
                    return null;
                }
            }

            @Override
            public boolean isScrambled(@NonNull String contentPath) {
                // Without a listener the extension alone decides, case-insensitively:
                // "img/P01.JPEG" and "a.jpg" count as scrambled, "a.png" and "a.jpg.bak" do not.
                if (listener == null) {
                    // JPEG ファイルの拡張子の場合のみスクランブル化されている、という前提の処理
                    return contentPath.toLowerCase().matches("^.*\\.jpe?g$");
                } else {
                    return listener.isScrambled(contentPath);
                }
            }

            @Override
            public long getContentSize(@NonNull String contentPath) {
                return getFileSize(contentPath);
            }
        };
    }

    /**
     * Builds a fresh publication on each call; RootFile caches the result.
     */
    private EpubPublication openPublication(String path) throws IOException {
        return new EpubPublicationImpl(this, path);
    }

    public @NonNull NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return nonLinearSpineItemMode;
    }

    public @NonNull PageProgressionDirection getPageProgressionDirection() {
        return pageProgressionDirection;
    }

    /* ===================== Private methods ===================== */

    private void loadRootFiles() {
        // Loads at most once; the list is assigned before parsing, so an empty or partial result
        // from a failed parse is kept and never retried.
        if (rootFiles != null) {
            return;
        }
        rootFiles = new ArrayList<RootFile>();
        InputStream inStream = null;
        SAXParserFactory factory;
        SAXParser parser;
        try {
            // A missing container file lands in the IOException branch and leaves the list empty.
            inStream = openStream("META-INF/container.xml");
            factory = SAXParserFactory.newInstance();
            // Namespace awareness is needed so startElement receives the namespace URI and local
            // name that the handler matches on.
            factory.setNamespaceAware(true);
            try {
                // External entity resolution is switched off where the parser supports it; a
                // parser that rejects these features still parses with its defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignore) {
                // the parser does not support these features
            }
            parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    // Only rootfile elements in the container namespace count, and only with both
                    // full-path and media-type present and the OPF package media type; all others
                    // are skipped.
                    if(uri.equals("urn:oasis:names:tc:opendocument:xmlns:container") &&
                       localName.equals("rootfile")) {
                        String rootFullPath = attributes.getValue("full-path");
                        String mediaType = attributes.getValue("media-type");
                        if(rootFullPath != null && mediaType != null) {
                            if(mediaType.equals("application/oebps-package+xml")) {
                                // The id comes from the xml:id attribute and may be null; such an
                                // entry is never matched by getPublicationByPath or
                                // getPreferredRootFileIndex.
                                String id = attributes.getValue(
                                    "http://www.w3.org/XML/1998/namespace", "id");
                                rootFiles.add(new RootFile(id, rootFullPath));
                            }
                        }
                    }
                }
            };
            parser.parse(inStream, handler);
        } catch (IOException ioe) {
        } catch (ParserConfigurationException pce) {
            // Parser setup failure is raised as an Error, while I/O and XML errors are swallowed
            // and keep whatever entries were added before the failure.
            throw new Error(pce);
        } catch (SAXException e) {
        } finally {
            // Closed whether or not parsing succeeded; a failure to close is ignored.
            if(inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * One rootfile entry: its xml:id, its full-path and, once opened, its cached publication.
     */
    private final class RootFile {
        public final String rootFileId;
        public final String fullPath;
        private EpubPublication publication;

        RootFile(String uriStr, String path) {
            rootFileId = uriStr;
            fullPath = path;
        }

        /**
         * Opens on the first call and caches; if opening throws, the field stays null and the next
         * call tries again.
         */
        public EpubPublication getPublication() throws IOException {
            if(publication == null) {
                publication = openPublication(fullPath);
            }
            return publication;
        }
    }

    /**
     * Supplies the size that the file provider's getContentSize reports for a content path.
     */
    public abstract long getFileSize(@NonNull String path);
}
