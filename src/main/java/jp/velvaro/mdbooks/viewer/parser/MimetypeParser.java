/*
 * Reads the archive's mimetype entry once and reports whether it names an EPUB. Returning true
 * ends the parse; returning false waits for more entries.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class MimetypeParser extends AbstractParser {
    private String mimeType;

    @Override
    protected boolean parse2() throws Exception {
        // Runs triggered after the entry was read cancel without reporting again.
        if(mimeType != null) {
            return false;
        }

        InputStream in = reader.getItemStream("mimetype");
        if (in == null) {
            // a finished file without the entry is not an EPUB: end the parse so it is reported
            return reader.isCompletion();
        }
        mimeType = IOUtils.toString(in);
        return true;
    }

    public boolean isEpub() {
        return StringUtils.equals(mimeType, "application/epub+zip");
    }
}
