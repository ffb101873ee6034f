package jp.velvaro.mdbooks.viewer.parser;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class MimetypeParser extends AbstractParser {
    private String mimeType;

    @Override
    protected boolean parse2() throws Exception {
        if(mimeType != null) {
            return false;
        }

        InputStream in = reader.getItemStream("mimetype");
        if (in == null) {
            return false;
        }
        mimeType = IOUtils.toString(in);
        return true;
    }

    public boolean isEpub() {
        return StringUtils.equals(mimeType, "application/epub+zip");
    }
}
