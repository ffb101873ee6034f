/*
 * Builds XML input: createReader wraps an InputStream in an XmlReader, and createParser returns a
 * new platform pull parser that reads from such a reader, so createReader's result feeds
 * createParser.
 */
package jp.welvimex.android.chogazo.core.util;

import android.support.annotation.NonNull;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML関連のユーティリティクラスです。
 */
public class XmlUtils {

    /**
     * XmlPullParserを生成します。
     * @param reader 入力となるXmlReader。
     * @return XmlPullParser。
     */
    @NonNull
    public static XmlPullParser createParser(@NonNull XmlReader reader) throws XmlPullParserException {
        XmlPullParser xp = Xml.newPullParser();
        // Given a Reader, the parser receives characters the reader has already decoded, so it
        // does no encoding detection of its own.
        xp.setInput(reader);
        return xp;
    }

    /**
     * XmlReaderを生成します。
     * @param inputStream 変換元となるInputStream。
     * @return XmlReader。
     */
    @NonNull
    public static XmlReader createReader(@NonNull InputStream inputStream) throws IOException {
        // InputStreamReader without a charset argument decodes with the platform default charset.
        final XmlReader reader = new XmlReader(new InputStreamReader(inputStream));
        return reader;
    }
}
